/*
 * Checks that a real SpringApplication start copies the servlet context path into the environment
 * under CONTEXT_PATH, with a normalized form under NORMALIZED_CONTEXT_PATH. Each test builds a
 * fresh servlet environment, optionally seeded from a mock servlet context, runs and closes the
 * application, then reads both keys.
 */
package it.belvafen.spring.utils.config;

import static it.belvafen.spring.utils.config.ServletContextEnvironmentPostProcessor.CONTEXT_PATH;
import static it.belvafen.spring.utils.config.ServletContextEnvironmentPostProcessor.NORMALIZED_CONTEXT_PATH;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StandardServletEnvironment;

class ServletContextEnvironmentPostProcessorTest {

    // Runs Spring Boot as a war does; null leaves out the servlet context.
    private List<String> keys(String contextPath) {
        StandardServletEnvironment environment = new StandardServletEnvironment();
        if (contextPath != null) {
            MockServletContext servletContext = new MockServletContext();
            servletContext.setContextPath(contextPath);
            // Registers the mock context as a property source of the environment; the null
            // argument leaves out servlet config parameters.
            environment.initPropertySources(servletContext, null);
        }
        SpringApplication application = new SpringApplication(getClass());
        // NONE stops Spring Boot from creating its own web server and servlet context, so the mock
        // one is the only context seen.
        application.setWebApplicationType(WebApplicationType.NONE);
        // Handing over this environment makes the run act on it, so its properties can still be
        // read after close.
        application.setEnvironment(environment);
        application.run().close();
        return Arrays.asList(environment.getProperty(CONTEXT_PATH), environment.getProperty(NORMALIZED_CONTEXT_PATH));
    }

    @Test
    void addsTheContextPathKeys() {
        // "/app/sub" loses its leading slash and its inner slash becomes an underscore, giving
        // "app_sub".
        assertEquals(Arrays.asList("/app/sub", "app_sub"), keys("/app/sub"));
    }

    @Test
    void rootContextPathGivesEmptyKeys() {
        // The root context "" yields empty strings rather than missing keys.
        assertEquals(Arrays.asList("", ""), keys(""));
    }

    @Test
    void noServletContextAddsNoKey() {
        // Without a servlet context neither key is set, so both lookups return null.
        assertEquals(Arrays.asList(null, null), keys(null));
    }
}
