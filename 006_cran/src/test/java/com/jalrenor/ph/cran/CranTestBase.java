/*
 * Sets up the host side for CRAN tests and builds package archives in memory. The constructor
 * grants every permission and creates cran-local. The Spring context and PackageResource are made
 * on first use and reused for the rest of the test, and the context is closed after each test.
 * Built archives carry a DESCRIPTION whose Description and Imports span two lines, so continuation
 * handling is exercised on every deploy.
 */
package com.jalrenor.ph.cran;

import com.jalrenor.ph.cran.resource.CranResource;
import com.jalrenor.ph.cran.spring.CranBeansConfig;
import com.jalrenor.ph.cran.spring.CranWorkQueueInfosConfig;
import com.jalrenor.ph.resource.PackageResource;
import com.jalrenor.ph.testing.MockPackageHandlerService;
import com.jalrenor.ph.testing.PackageTestingEnvironment;
import com.jalrenor.ph.testing.PermissionType;
import com.jalrenor.ph.testing.RepositoryData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.mockito.Mockito.mock;

/**
 * The host's part for CRAN tests: the simulator with all permissions, and PackageResource mounted on a Spring
 * context of the CRAN configs. Packages are built as R builds them: an archive holding {name}/DESCRIPTION.
 */
abstract class CranTestBase extends PackageTestingEnvironment<CranBeansConfig> {
    static final String LOCAL = "cran-local";
    static final String SOURCES = "src/contrib/";

    final RepositoryData local;
    AnnotationConfigApplicationContext context;
    private PackageResource packageResource;

    CranTestBase() {
        super(CranBeansConfig.class);
        // Tests that need narrower rights clear these and add their own.
        arti.addPermissions("*", "*", PermissionType.values());
        local = arti.createLocalRepo(LOCAL, false);
    }

    @AfterEach
    void closeContext() {
        // The context exists only if packageResource() was called during the test.
        if (context != null) {
            context.close();
        }
    }

    PackageResource packageResource() {
        if (packageResource == null) {
            MockPackageHandlerService services = phs();
            context = new AnnotationConfigApplicationContext();
            // The three host services are registered as singletons before the configs, so CRAN
            // beans can be wired to them. Refresh must come after both steps.
            context.getBeanFactory().registerSingleton("packageHandlerService", services);
            context.getBeanFactory().registerSingleton("systemPropsService", services.systemPropsService());
            context.getBeanFactory().registerSingleton("conflictsGuardService", services.conflictsGuardService());
            context.register(CranBeansConfig.class, CranWorkQueueInfosConfig.class);
            context.refresh();
            packageResource = new PackageResource(services.internalPackageHandlerService(), services, context);
        }
        return packageResource;
    }

    /**
     * The CRAN sub-resource the host reaches for /api/cran/{repoKey}/...
     */
    CranResource cran(String repoKey) throws Exception {
        // Going through Object lets the cast compile whatever handle declares it returns; at run
        // time the object must still be a CranResource.
        return (CranResource) (Object) packageResource().handle("cran", repoKey, mock(HttpServletRequest.class));
    }

    MockPackageHandlerService phs() {
        return arti.getPackageHandlerServices();
    }

    String text(String repoKey, String path) {
        return new String(arti.getArtifactContent(repoKey, path), StandardCharsets.UTF_8);
    }

    static String description(String name, String version) {
        // Continuation lines start with whitespace, as R's DESCRIPTION format requires;
        // Description and Imports each span two lines.
        return "Package: " + name + "\nVersion: " + version + "\nTitle: The " + name + " package\n"
                + "Description: Reads JSON, as described at\n    https://www.json.org.\n"
                + "Depends: R (>= 3.5.0)\nImports: jsonlite,\n    httr\nLicense: MIT\nNeedsCompilation: no\n";
    }

    /** A source package ({name}_{version}.tar.gz) as R CMD build writes it. */
    static byte[] source(String name, String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the tar stream writes the tar end and the gzip trailer, so the buffer is read
        // only after the try block.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            byte[] desc = description(name, version).getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry(name + "/DESCRIPTION");
            // The size must be set before putArchiveEntry, because the tar header records it.
            entry.setSize(desc.length);
            tar.putArchiveEntry(entry);
            tar.write(desc);
            tar.closeArchiveEntry();
        }
        return out.toByteArray();
    }

    /** A Windows binary package (.zip) with {name}/DESCRIPTION. */
    static byte[] windowsBinary(String name, String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name + "/DESCRIPTION"));
            // The added Built line is what marks a binary; the rest matches the source package's
            // DESCRIPTION.
            zip.write((description(name, version) + "Built: R 4.3.1; x86_64-w64-mingw32; windows\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static ByteArrayInputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
