/*
 * Boots an embedded Tomcat in main and mounts this application under the context path /app/sub
 * through Spring's servlet container initializer, so Spring Boot starts the way it does in a
 * deployed war. The single GET handler at the context root runs inside a transaction. It reports
 * the two context path properties read from the environment, and whether Hibernate's current
 * session and the injected JPA entity manager share one delegate.
 */
package it.belvafen.spring.utils;

import static it.belvafen.spring.utils.config.ServletContextEnvironmentPostProcessor.CONTEXT_PATH;
import static it.belvafen.spring.utils.config.ServletContextEnvironmentPostProcessor.NORMALIZED_CONTEXT_PATH;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.core.env.Environment;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.SpringServletContainerInitializer;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

// The library's example, deployed like a war by its main.
@SpringBootApplication
@RestController
public class ExampleApplication extends SpringBootServletInitializer {

    @Autowired
    private Environment environment;

    @Autowired
    private SessionFactory sessionFactory;

    @PersistenceContext
    private EntityManager entityManager;

    @GetMapping("/")
    @Transactional
    public Map<String, Object> index() {
        // LinkedHashMap keeps the keys in insertion order, so the response lists them in the order
        // they are put.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(CONTEXT_PATH, environment.getProperty(CONTEXT_PATH));
        // With the /app/sub context set in main, this reads app_sub, the same value the post
        // processor test expects for that path.
        answer.put(NORMALIZED_CONTEXT_PATH, environment.getProperty(NORMALIZED_CONTEXT_PATH));
        // The == compares references, so this is true only when getCurrentSession returns the very
        // session bound to this transaction, not an equal or a new one.
        answer.put("sharedSession", sessionFactory.getCurrentSession().getDelegate() == entityManager.getDelegate());
        return answer;
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(8080);
        // getConnector creates the default connector on the port set above; without this call
        // Tomcat opens no HTTP listener.
        tomcat.getConnector();
        Context context = tomcat.addContext("/app/sub", null);
        // The initializer hands the given classes to its WebApplicationInitializer handling;
        // ExampleApplication qualifies through SpringBootServletInitializer, which starts Spring
        // Boot inside this context.
        context.addServletContainerInitializer(new SpringServletContainerInitializer(),
                Collections.singleton(ExampleApplication.class));
        tomcat.start();
        // Blocks main until the server is told to shut down, keeping the process alive.
        tomcat.getServer().await();
    }
}
