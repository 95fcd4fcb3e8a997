package com.jalvilia.rapiddeploy.web.context;

import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * Enables default pretty printing of the springdoc API documentation output by
 * setting the flag directly on the {@link SpringDocConfigProperties} bean.
 */
@Component
public class SpringDocPrettyPrintConfigurer implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Runs after initialization so the flag overrides whatever was bound from configuration.
        if (bean instanceof SpringDocConfigProperties props) {
            props.setWriterWithDefaultPrettyPrinter(true);
        }
        // Every bean is returned unchanged apart from the springdoc properties.
        return bean;
    }
}
