/*
 * Checks which rewrites the main plugin turns on for given settings, on both paths: the legacy
 * transforms present once the project's afterEvaluate actions have run, and the visitor factories
 * that configureAndroidComponents registers for a variant, reached by reflection and read out of
 * AGP's internal registry. Each single-purpose plugin is also checked to register exactly its own
 * transform.
 */
package io.valvadex.android.plugin;

import static org.junit.Assert.assertEquals;

import com.android.build.api.variant.AndroidComponentsExtension;

import groovy.lang.Closure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.gradle.api.Project;
import org.junit.Test;

public class ValvadexAndroidPluginTest {

    private static ValvadexConfigExtension valvadex(Project project) {
        project.getPluginManager().apply("io.valvadex.android");
        return project.getExtensions().getByType(ValvadexConfigExtension.class);
    }

    @Test
    public void theFlagsAndBlocksSelectTheLegacyTransforms() throws Exception {
        Project project = GradleHost.androidApp();
        ValvadexConfigExtension config = valvadex(project);
        // Volley is switched off through its block and callstacktrace on through its flag, so the
        // expected list drops VolleyTransform and ends with CallStackTraceTransform.
        config.volley(new Closure<Void>(this) {
            public void doCall() {
                ((VolleyConfigExtension) getDelegate()).enabled = false;
            }
        });
        config.setCallstacktrace(true);

        // The transforms are read right after this call, so every setting is made before it.
        GradleHost.afterEvaluate(project);

        assertEquals(List.of("FragmentTransform", "HttpClientBuilderTransform", "OkHttpClientBuilderTransform",
                "HttpUrlConnectionTransform", "CallStackTraceTransform"), GradleHost.transforms(project));
    }

    @Test
    public void aDisabledPluginRegistersNothing() throws Exception {
        Project project = GradleHost.androidApp();
        valvadex(project).setEnabled(false);

        GradleHost.afterEvaluate(project);

        assertEquals(List.of(), GradleHost.transforms(project));
    }

    @Test
    public void eachSinglePurposePluginRegistersItsTransform() throws Exception {
        Map<String, String> plugins = Map.of(
                "io.valvadex.android.fragment", "FragmentTransform",
                "io.valvadex.android.okhttp", "OkHttpClientBuilderTransform",
                "io.valvadex.android.httpurlconnection", "HttpUrlConnectionTransform",
                "io.valvadex.android.httpclient", "HttpClientBuilderTransform",
                "io.valvadex.android.volley", "VolleyTransform",
                "io.valvadex.android.callstacktrace", "CallStackTraceTransform");
        // No afterEvaluate here, so each single-purpose plugin must register its transform on
        // apply; a fresh project per plugin keeps the lists from adding up.
        for (Map.Entry<String, String> plugin : plugins.entrySet()) {
            Project project = GradleHost.androidApp();
            project.getPluginManager().apply(plugin.getKey());
            assertEquals(List.of(plugin.getValue()), GradleHost.transforms(project));
        }
    }

    /** The visitor factories registered for the project's first variant on the AGP 8 path. */
    private static List<String> visitorFactories(Consumer<ValvadexConfigExtension> settings) throws Exception {
        Project project = GradleHost.androidApp();
        ValvadexConfigExtension config = valvadex(project);
        settings.accept(config);
        // AGP 8 takes this path; with AGP 7 here it is reached by its name.
        Method configure = ValvadexAndroidPlugin.class.getDeclaredMethod(
                "configureAndroidComponents", Project.class, ValvadexConfigExtension.class);
        configure.setAccessible(true);
        // The plugin instance Gradle created when it was applied is used, so the call sees the
        // state that apply set up.
        configure.invoke(project.getPlugins().getPlugin(ValvadexAndroidPlugin.class), project, config);

        List<String> factories = new ArrayList<>();
        AndroidComponentsExtension<?, ?, ?> components = project.getExtensions().getByType(AndroidComponentsExtension.class);
        components.onVariants(components.selector().all(), variant -> {
            // onVariants runs once per variant; this guard keeps only the first variant's
            // factories, as later variants would add theirs again.
            if (!factories.isEmpty()) return;
            try {
                Object instrumentation = variant.getInstrumentation();
                // The registry is read through private members by their names, so a renamed member
                // in AGP ends here as an IllegalStateException.
                Field registry = instrumentation.getClass().getDeclaredField("asmClassVisitorsRegistry");
                registry.setAccessible(true);
                Object visitors = registry.get(instrumentation);
                for (Object entry : (List<?>) visitors.getClass().getMethod("getProjectClassesVisitors").invoke(visitors)) {
                    Field type = entry.getClass().getDeclaredField("visitorFactoryClass");
                    type.setAccessible(true);
                    factories.add(((Class<?>) type.get(entry)).getSimpleName());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The onVariants callbacks fire during afterEvaluate, so the list stays empty until this
        // returns.
        GradleHost.afterEvaluate(project);
        return factories;
    }

    @Test
    public void onTheVisitorPathTheFactoriesFollowTheirFlagsAndTheSwitch() throws Exception {
        // The default set lacks CallStackTraceVisitorFactory; turning it on and OkHttp off appends
        // it at the end and drops OkHttp from its place, which matters since lists compare in
        // order.
        List<String> byDefault = List.of("FragmentVisitorFactory", "HttpClientVisitorFactory", "OkHttpVisitorFactory",
                "HttpUrlConnectionVisitorFactory", "VolleyVisitorFactory");
        assertEquals(byDefault, visitorFactories(config -> { }));
        List<String> withCallStack = new ArrayList<>(byDefault);
        withCallStack.add("CallStackTraceVisitorFactory");
        withCallStack.remove("OkHttpVisitorFactory");
        assertEquals(withCallStack, visitorFactories(config -> {
            config.setCallstacktrace(true);
            config.setOkhttp(false);
        }));
        assertEquals(List.of(), visitorFactories(config -> config.setEnabled(false)));
    }
}
