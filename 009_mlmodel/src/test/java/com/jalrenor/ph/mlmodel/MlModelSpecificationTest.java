/*
 * Loads MlModelBeansConfig into a fresh Spring context, hands the resulting PackageSpecification
 * beans to the host's internal handler service, and checks through the specification adapter that
 * the HUGGINGFACEML rules answer path questions.
 */
package com.jalrenor.ph.mlmodel;

import com.jalrenor.ph.acl.service.PackageRepoService;
import com.jalrenor.ph.mlmodel.spring.MlModelBeansConfig;
import com.jalrenor.ph.repository.PackageSpecification;
import com.jalrenor.ph.service.InternalPackageHandlerServiceImpl;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.service.PackageHandlerSpecificationAdapterImpl;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.talleto.common.repo.PackageType.HUGGINGFACEML;

class MlModelSpecificationTest {

    /**
     * The host collects the PackageSpecification beans and asks them through its specification adapter.
     */
    @Test
    void registeredSpecificationAnswersThePathRules() throws Exception {
        PackageRepoService repoService = mock(PackageRepoService.class);
        // Only hf-local has repository info, which the supported check looks up. The isExpirable
        // call for hf-remote passes the package type itself.
        when(repoService.getRepoInfo("hf-local")).thenReturn(new RepoInfo(RepoType.LOCAL, HUGGINGFACEML));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Must be registered before refresh: the bean method takes a PackageHandlerService
            // argument, and Spring cannot resolve it otherwise.
            context.getBeanFactory().registerSingleton("packageHandlerService", mock(PackageHandlerService.class));
            context.register(MlModelBeansConfig.class);
            context.refresh();
            // The other three lists are empty; only the specifications read from the refreshed
            // context are supplied.
            InternalPackageHandlerServiceImpl specs = new InternalPackageHandlerServiceImpl(List.of(), List.of(), List.of(),
                    List.copyOf(context.getBeansOfType(PackageSpecification.class).values()), repoService);
            PackageHandlerSpecificationAdapterImpl adapter = new PackageHandlerSpecificationAdapterImpl(specs);

            assertTrue(adapter.isSupportedPackage("hf-local"));
            // A file under a timestamped revision folder counts as a package artifact.
            assertTrue(adapter.isPackageArtifact("hf-local", "models/org/bert/main/2024-01-01T00:00:00.000Z/config.json"));
            assertFalse(adapter.isExpirable("hf-remote", HUGGINGFACEML, "api/models/org/bert/revision/main"));
            assertTrue(adapter.isLocallyGeneratedProperty(HUGGINGFACEML, "huggingfaceml.name"));
            assertFalse(specs.getPackageSpecification(HUGGINGFACEML).isSystemGenerated("models/org/bert/.hf/info.json"));
        }
    }
}
