/*
 * Adds the servlet context path to the Spring environment as two properties, in its raw form and
 * in an underscore form. It runs only when the environment has a "servletContextInitParams"
 * property source whose source object is a ServletContext. In that case it puts both values into a
 * new map source at the front of the environment's sources.
 */
package it.belvafen.spring.utils.config;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

public class ServletContextEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    public static final String CONTEXT_PATH = "belvafen.contextPath";
    public static final String NORMALIZED_CONTEXT_PATH = "belvafen.normalizedContextPath";

    /**
     * Highest precedence makes this post processor run ahead of other ordered ones.
     */
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        PropertySource<?> propertySource = environment.getPropertySources().get("servletContextInitParams");
        if (propertySource != null) {
            Object sc = propertySource.getSource();
            // Any other source object, or no such source at all, adds nothing, so both properties
            // stay unset.
            if (sc instanceof ServletContext) {
                ServletContext servletContext = (ServletContext) sc;
                Map<String, Object> props = new LinkedHashMap<>();
                String contextPath = servletContext.getContextPath();

                // e.g. "/app/sub" becomes "app_sub"
                String normalizedContextPath = contextPath.replaceAll("/", "_");
                // Only one leading underscore is removed: "/app" gives "_app" and then "app",
                // while a root context path "" stays "".
                if (normalizedContextPath.startsWith("_")) {
                    normalizedContextPath = normalizedContextPath.substring(1);
                }

                props.put(CONTEXT_PATH, contextPath);
                props.put(NORMALIZED_CONTEXT_PATH, normalizedContextPath);
                // addFirst makes these values win over properties of the same name in every later
                // source.
                environment.getPropertySources().addFirst(new MapPropertySource("belvafenServletContextPropertySource", props));
            }
        }
    }
}
