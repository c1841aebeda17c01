/*
 * Builds throwaway Android application projects for the plugin tests and drives them as a Gradle
 * build would. androidApp makes the project and applies the Android plugin. afterEvaluate moves
 * the project through its evaluation states and fires its afterEvaluate listeners. transforms then
 * reads back the simple class names of the registered legacy transforms.
 */
package io.valvadex.android.plugin;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.BaseExtension;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/** Test helper: a Gradle project built by Gradle's ProjectBuilder, with the Android plugin applied. */
public final class GradleHost {
    private GradleHost() {
    }

    public static Project androidApp() throws IOException {
        File dir = Files.createTempDirectory("valvadex-app").toFile();
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.getPluginManager().apply("com.android.application");
        BaseExtension android = project.getExtensions().getByType(BaseExtension.class);
        android.compileSdkVersion(33);
        android.setNamespace("com.example.app");
        return project;
    }

    /** Runs the project's afterEvaluate actions, as Gradle does once the build script has run. */
    public static void afterEvaluate(Project project) {
        ProjectInternal internal = (ProjectInternal) project;
        // The state is stepped through each stage in turn, so it reads as after-evaluate when the
        // listeners are told, as in a real build.
        internal.getState().toBeforeEvaluate();
        internal.getState().toEvaluate();
        internal.getState().toAfterEvaluate();
        internal.getProjectEvaluationBroadcaster().afterEvaluate(project, internal.getState());
    }

    public static List<String> transforms(Project project) {
        List<String> names = new ArrayList<>();
        for (Transform transform : project.getExtensions().getByType(BaseExtension.class).getTransforms()) {
            // Only simple class names are kept, so two transforms of one class would show up as
            // the same name twice, in the order getTransforms lists them.
            names.add(transform.getClass().getSimpleName());
        }
        return names;
    }
}
