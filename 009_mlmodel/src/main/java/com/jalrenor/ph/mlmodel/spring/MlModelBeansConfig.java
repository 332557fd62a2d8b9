/*
 * Builds the ML model specification bean named mlModelSpecification from the PackageHandlerService
 * bean, so that service must already be in the context when it is refreshed.
 */
package com.jalrenor.ph.mlmodel.spring;

import com.jalrenor.ph.mlmodel.spec.MlModelSpecification;
import com.jalrenor.ph.service.PackageHandlerService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the ML model specification among the program's PackageSpecification beans.
 */
@Configuration
public class MlModelBeansConfig {

    @Bean("mlModelSpecification")
    public MlModelSpecification mlModelSpecification(PackageHandlerService packageHandlerService) {
        return new MlModelSpecification(packageHandlerService);
    }
}
