/*
 * Configures and starts the telemetry agent. Builder collects keys, endpoints, sampling and
 * screen-group options, and build turns them into a shared metadata map, HTTP span, log and crash
 * exporters, batching processors, reflectively loaded extractors and a fixed set of
 * instrumentations. buildInternal runs these steps in order: session creation and the sampling
 * check, metadata publication, exporter and processor setup, crash logger registration, global
 * LoggerProvider and TelemetrySdk registration, instrumentation install, then optional HTTP client
 * hooks. Any failure, or a session that is not sampled, makes build return null, and only a
 * complete run registers the agent with ValvadexAgentHolder.
 */
package io.valvadex.android.agent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.SpanExtractor;
import io.valvadex.android.agent.core.AlwaysOnSampler;
import io.valvadex.android.agent.core.DefaultIdGenerator;
import io.valvadex.android.agent.core.IdGenerator;
import io.valvadex.android.agent.core.IdGeneratorTest;
import io.valvadex.android.agent.core.Resource;
import io.valvadex.android.agent.exporter.network.CrashLogExporter;
import io.valvadex.android.agent.exporter.network.HttpLogExporter;
import io.valvadex.android.agent.exporter.network.HttpSpanExporter;
import io.valvadex.android.agent.instrumentation.activity.ActivityLifecycleInstrumentation;
import io.valvadex.android.agent.instrumentation.anr.AnrInstrumentation;
import io.valvadex.android.agent.instrumentation.common.GlobalMetaProvider;
import io.valvadex.android.agent.instrumentation.crash.CrashReporterInstrumentation;
import io.valvadex.android.agent.instrumentation.fragment.FragmentLifecycleInstrumentation;
import io.valvadex.android.agent.instrumentation.httpclient.ApacheHttpClientInstrumentation;
import io.valvadex.android.agent.instrumentation.httpurlconnection.HttpUrlConnectionInstrumentation;
import io.valvadex.android.agent.instrumentation.network.NetworkInstrumentation;
import io.valvadex.android.agent.instrumentation.okhttp.OkHttp3Instrumentation;
import io.valvadex.android.agent.instrumentation.resource.cpu.CpuInstrumentation;
import io.valvadex.android.agent.instrumentation.resource.memory.MemoryInstrumentation;
import io.valvadex.android.agent.instrumentation.resource.temperature.TemperatureInstrumentation;
import io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupInstrumentation;
import io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupManager;
import io.valvadex.android.agent.instrumentation.userlog.UserLogInstrumentation;
import io.valvadex.android.agent.instrumentation.volley.VolleyInstrumentation;
import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.BatchSpanProcessor;
import io.valvadex.android.agent.sdk.CrashLogProcessor;
import io.valvadex.android.agent.sdk.CrashLoggerHolder;
import io.valvadex.android.agent.sdk.DiskBufferingBatchLogProcessor;
import io.valvadex.android.agent.sdk.LoggerProvider;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.sdk.OpenTelemetryLogger;
import io.valvadex.android.agent.sdk.ProcessorLogger;
import io.valvadex.android.agent.sdk.TelemetrySdk;
import io.valvadex.android.agent.session.SessionManager;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only the builder that produced it, so reads through getBuilder or getUserId reflect that
 * builder's current fields, including setter calls made after build.
 */
public final class ValvadexAgent {
 private final Builder builder;

 private ValvadexAgent(Builder builder) {
     this.builder = builder;
 }

 public Builder getBuilder() {
  return builder;
 }

 public String getUserId(Context context) {
     return builder.getUserId(context);
 }

 public static class Builder {
  private final WLogger logger = WLoggerFactory.getLogger(Builder.class.getName());

  private String projectKey;
  private int pCode;
  private String traceServerUrl;
  private String logServerUrl;
  private double sampling = 1.0;
  private String appVersion;
  private String osVersion;
  private String deviceName;
  private String sessionId;
  private String userId;

  /**
   * Set only by setServerUrl, so getServerUrl stays null when just the trace and log URLs are set
   * directly.
   */
  private String serverUrl;

  private int screenGroupDelaySeconds = 0;

  private boolean excludeLifecycleEventsFromScreenGroup = true;

  public static Builder newBuilder() {
   return new Builder();
  }

  public Builder setProjectKey(String projectKey) {
   this.projectKey = projectKey;
   return this;
  }

  public Builder setPCode(int pCode) {
   this.pCode = pCode;
   return this;
  }


  /**
   * Order of calls matters: setTraceServerUrl or setLogServerUrl after this call overrides one
   * derived URL, and calling this again afterwards overwrites both.
   */
  public Builder setServerUrl(String baseUrl) {
        this.serverUrl = baseUrl;
   this.traceServerUrl = baseUrl + "/trace";
   this.logServerUrl = baseUrl + "/log";
   return this;
  }

  public Builder setTraceServerUrl(String traceServerUrl) {
   this.traceServerUrl = traceServerUrl;
   return this;
  }

  public Builder setLogServerUrl(String logServerUrl) {
   this.logServerUrl = logServerUrl;
   return this;
  }

  /**
   * Only passed to SessionManager.createNewSession, which decides the shouldSample result that
   * buildInternal checks.
   */
  public Builder setSampling(double sampling) {
   this.sampling = sampling;
   return this;
  }

  public Builder setUserId(String userId){
        this.userId = userId;
        return this;
    }
  public Builder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
  }

  /**
   * Negative values are clamped, so -5 becomes 0 before ScreenGroupManager receives it during
   * build.
   */
  public Builder setScreenGroupDelaySeconds(int delaySeconds) {
    this.screenGroupDelaySeconds = Math.max(0, delaySeconds);
    return this;
  }

  public Builder setExcludeLifecycleEventsFromScreenGroup(boolean exclude) {
    this.excludeLifecycleEventsFromScreenGroup = exclude;
    return this;
   }

  /**
   * Exceptions thrown by buildInternal are logged and turned into null, and buildInternal also
   * returns null on its own. Callers must therefore handle null in both cases. Globals set before
   * the failing step are not reset.
   */
  public ValvadexAgent build(Application context) {
   try {
       return buildInternal(context);
   } catch (Exception e) {
    logger.error("ValvadexAgent initialization failed: " + e.getMessage());
    return null;
    }
  }

  private ValvadexAgent buildInternal(Application context){
      // The same map instance is handed to the exporters, every Resource.create call and
      // GlobalMetaProvider, so entries must all be in place before those calls.
      Map<String, Object> meta = new HashMap<>();
      meta.put("project_access_key", projectKey);
      meta.put("p_code", pCode);
      // Holds the trace endpoint, not the base URL given to setServerUrl.
      meta.put("server_url", traceServerUrl);

      try {
          // Any failure of the package lookup, such as a missing package entry, records "unknown"
          // instead of aborting the build.
          appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (Exception e) {
          appVersion = "unknown";
      }
      osVersion = Build.VERSION.RELEASE;
      // Maker "A" and model "B" give "A B".
      deviceName = Build.MANUFACTURER + " " + Build.MODEL;
      // The session is created with the sampling rate before the sampling check. Unless
      // setSampling was called, the rate is 1.0. A session id set on the builder is reported in
      // place of the new one.
      String newSessionId = SessionManager.getInstance(context).createNewSession(sampling);

    // Runs before the sampling check, so these self-tests run in debug mode even when the session
    // is not sampled.
    if (WLoggerFactory.isDebug()) {
        logger.debug("Running IdGenerator tests...");
        IdGeneratorTest.runAllTests();
        IdGeneratorTest.testPrefixDistribution();
    }

      // Returning here happens before metadata, exporters or globals are registered, so the holder
      // keeps whatever agent it held before.
      if(!SessionManager.getInstance(context).shouldSample()){
          return null;
      }

      meta.put("app_version", appVersion);
      meta.put("os_version", osVersion);
      meta.put("device_name", deviceName);
      meta.put("session_id", sessionId != null ? sessionId : newSessionId);
      // May create and persist a new id through getUserId.
      meta.put("user_id", getUserId(context));
      meta.put("p_platform", "android");

      // Published before the exporters are constructed, so it stays set even if a later step
      // returns null.
      GlobalMetaProvider.setCurrentMeta(meta);

      HttpSpanExporter spanExporter;
      try {
          // The constructor throws on an unusable URL; the exception is caught here and the whole
          // build stops with null.
          spanExporter = new HttpSpanExporter(traceServerUrl, meta, 10_000, 10_000);
      } catch (Exception e) {
          logger.error("Invalid trace endpoint URL: " + traceServerUrl + " - " + e.getMessage());
          return null;
      }
      BatchSpanProcessor spanProcessor = new BatchSpanProcessor(spanExporter);
      // Only extractor classes found on the classpath are attached; see loadExtractorIfPresent.
      spanProcessor.setExtractors(getSpanExtractors());

      HttpLogExporter logExporter;
      CrashLogExporter crashExporter;
      try {
          logExporter = new HttpLogExporter(logServerUrl, meta, 10_000, 10_000);
          // Both exporters use the same log URL, and a failure in either one aborts the build.
          crashExporter = new CrashLogExporter(logServerUrl, meta, 10_000, 10_000);
      } catch (Exception e) {
          logger.error("Invalid log endpoint URL: " + logServerUrl + " - " + e.getMessage());
          return null;
      }
      // 5 * 1024 * 1024 = 5,242,880 bytes; the disk buffer and the crash processor each get this
      // same limit.
      final int MAX_DISK_BYTES = 5 * 1024 * 1024; // 5MB
      final int QUEUE_SIZE = 1000;
      final long FLUSH_MS = 5_000L;

      DiskBufferingBatchLogProcessor logProcessor =
              new DiskBufferingBatchLogProcessor(
                      logExporter,
                      context.getFilesDir(),
                      MAX_DISK_BYTES,
                      QUEUE_SIZE,
                      FLUSH_MS
              );
      // This list instance is shared by the log and crash processors. LoggerProvider later gets a
      // separately loaded list.
      List<LogRecordExtractor> logExtractors = getLogRecordExtractors();
      logProcessor.setExtractors(logExtractors);

      // Crashes get their own pipeline: each record is on disk before the previous handler may
      // end the process, and what is left there is sent at the next start.
      CrashLogProcessor crashProcessor = new CrashLogProcessor(crashExporter, context.getFilesDir(), MAX_DISK_BYTES);
      crashProcessor.setExtractors(logExtractors);
      // Registered before the instrumentations are created, so a crash logger stays installed even
      // if a later step returns null.
      CrashLoggerHolder.setCrashLogger(new ProcessorLogger(Resource.create(meta), crashProcessor, null));

      List<AndroidInstrumentation> instrumentations = new ArrayList<>();

      // Class.newInstance needs an accessible no-argument constructor. If any one of these fails,
      // the build is abandoned with null. The ScreenGroupManager options are set here, before
      // install runs below.
      try {
          instrumentations.add(ActivityLifecycleInstrumentation.class.newInstance());
          instrumentations.add(FragmentLifecycleInstrumentation.class.newInstance());
          instrumentations.add(CrashReporterInstrumentation.class.newInstance());
          instrumentations.add(AnrInstrumentation.class.newInstance());
          instrumentations.add(UserLogInstrumentation.class.newInstance());
          instrumentations.add(CpuInstrumentation.class.newInstance());
          instrumentations.add(MemoryInstrumentation.class.newInstance());
          instrumentations.add(TemperatureInstrumentation.class.newInstance());
          instrumentations.add(ScreenGroupInstrumentation.class.newInstance());
          ScreenGroupManager.setCloseDelaySeconds(this.screenGroupDelaySeconds);
          ScreenGroupManager.setExcludeLifecycleEvents(this.excludeLifecycleEventsFromScreenGroup);
          instrumentations.add(NetworkInstrumentation.class.newInstance());
      } catch (Exception e) {
          logger.error("Instrumentation init failed: " + e.getMessage());
          return null;
      }

      LoggerProvider lp = LoggerProvider.builder()
              .setResource(Resource.create(meta))
              .addLogRecordProcessor(logProcessor)
              .setLogRecordExtractor(getLogRecordExtractors())
              .build();

      OpenTelemetryLogger.setGlobal(lp);

      TelemetrySdk sdk = TelemetrySdk.builder()
              .setSampler(new AlwaysOnSampler())
              .setIdGenerator(DefaultIdGenerator.getInstance())
              .setResource(Resource.create(meta))
              .addSpanProcessor(spanProcessor)
              .addLogRecordProcessor(logProcessor)
              .addInstrumentations(instrumentations)
              .build(lp);

      OpenTelemetry.setGlobal(sdk);

      // Installs run in list order, from activity lifecycle to network. They are not wrapped in a
      // try, so an exception here reaches build's catch after both globals are already set.
      for (AndroidInstrumentation inst : instrumentations) {
          inst.install(context, sdk);
      }


      // OkHttp3 instrumentation 적용
      try {
          // Each HTTP client hook has its own catch for Throwable, so a missing client library
          // only logs an error and the build continues.
          OkHttp3Instrumentation.init(context);
      } catch (Throwable e) {
          logger.error("OkHttp3 instrumentation init failed: " + e.getMessage());
      }
      
      // HttpURLConnection instrumentation 적용
      try {
          HttpUrlConnectionInstrumentation.init(context);
      } catch (Throwable e) {
          logger.error("HttpURLConnection instrumentation init failed: " + e.getMessage());
      }
      
      // Apache HttpClient instrumentation 적용
      try {
          ApacheHttpClientInstrumentation.init(context);
      } catch (Throwable e) {
          logger.error("Apache HttpClient instrumentation init failed: " + e.getMessage());
      }

      // Volley instrumentation 적용
      try {
          VolleyInstrumentation.init(context);
      } catch (Throwable e) {
          logger.error("Volley instrumentation init failed: " + e.getMessage());
      }

      // The agent reaches ValvadexAgentHolder only on this path; every earlier return leaves the
      // holder unchanged.
      ValvadexAgent result = new ValvadexAgent(this);

      // ValvadexAgentHolder에 등록하여 전역 접근 가능하게 함
      ValvadexAgentHolder.setValvadexAgent(result);

      return result;
  }

      /**
       * The id set with setUserId, otherwise the persistent id stored in "app_prefs" under
       * "userId", created on first use. apply writes asynchronously.
       */
      String getUserId(Context context) {
          // An id set explicitly is returned without being stored in preferences.
          if (userId != null) {
              return userId;
          }
          SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
          // This local variable hides the field, and a stored id is never copied into the field,
          // so each call reads preferences again.
          String userId = prefs.getString("userId", null);
          if (userId == null) {
              userId = IdGenerator.generateId();
              prefs.edit().putString("userId", userId).apply();
          }
          return userId;
      }

      /**
       * An absent class is skipped. A loaded class that does not implement SpanExtractor fails the
       * cast outside the loader's try, so the exception reaches build and it returns null.
       */
      private List<SpanExtractor> getSpanExtractors() {
          List<String> extractorClassNames = Arrays.asList(
                  "io.valvadex.android.agent.instrumentation.resource.cpu.CpuExtractor",
                  "io.valvadex.android.agent.instrumentation.resource.memory.MemoryExtractor",
                  "io.valvadex.android.agent.instrumentation.resource.temperature.TemperatureExtractor",
                  "io.valvadex.android.agent.instrumentation.network.NetworkExtractor",
                  "io.valvadex.android.agent.extra.ExtraExtractor"
          );
          List<SpanExtractor> result = new ArrayList<>();
          for (String extractorClassName : extractorClassNames) {
              Object extractor = loadExtractorIfPresent(extractorClassName);
              if (extractor != null) {
                  result.add((SpanExtractor) extractor);
              }
          }
          return result;
      }

      /**
       * Same class list as getSpanExtractors. An absent class is logged here as an error, on top
       * of the loader's debug message.
       */
      private List<LogRecordExtractor> getLogRecordExtractors() {
          List<String> extractorClassNames = Arrays.asList(
                  "io.valvadex.android.agent.instrumentation.resource.cpu.CpuExtractor",
                  "io.valvadex.android.agent.instrumentation.resource.memory.MemoryExtractor",
                  "io.valvadex.android.agent.instrumentation.resource.temperature.TemperatureExtractor",
                  "io.valvadex.android.agent.instrumentation.network.NetworkExtractor",
                  "io.valvadex.android.agent.extra.ExtraExtractor"
          );
          List<LogRecordExtractor> result = new ArrayList<>();
          logger.info("[getLogRecordExtractors] Loading LogRecord extractors...");
          for (String extractorClassName : extractorClassNames) {
              Object extractor = loadExtractorIfPresent(extractorClassName);
              if (extractor != null) {
                  result.add((LogRecordExtractor) extractor);
                  logger.info("[getLogRecordExtractors] Successfully loaded: " + extractorClassName);
              } else {
                  logger.error("[getLogRecordExtractors] Failed to load: " + extractorClassName);
              }
          }
          logger.info("[getLogRecordExtractors] Total extractors loaded: " + result.size());
          return result;
      }

      /**
       * TemperatureExtractor comes from invoking its getInstance with a null receiver; every other
       * class needs a no-argument constructor. A missing class, a missing method or constructor,
       * and any other failure each log a message and return null instead of throwing.
       */
      private Object loadExtractorIfPresent(String clz) {
          try {
              Class<?> extractorClass = Class.forName(clz);
              // TemperatureExtractor is obtained through its static getInstance()
              if (clz.equals("io.valvadex.android.agent.instrumentation.resource.temperature.TemperatureExtractor")) {
                  Method getInstanceMethod = extractorClass.getMethod("getInstance");
                  return getInstanceMethod.invoke(null);
              } else {
                  return extractorClass.getDeclaredConstructor().newInstance();
              }
          } catch (ClassNotFoundException ignored) {
              logger.debug("Optional extractor not found: " + clz);
          } catch (NoSuchMethodException e) {
              logger.error("No default constructor for: " + clz + ": " + e);
          } catch (Exception e) {
              logger.error("Failed to instantiate extractor: " + clz + ": " + e);
          }
          return null;
      }

      public String getTraceServerUrl() { return traceServerUrl; }
      public String getLogServerUrl() { return logServerUrl; }

      /**
       * Returns the base passed to setServerUrl, which may not match trace or log URLs overridden
       * later.
       */
      public String getServerUrl() {
          return serverUrl;
      }
  }
}
