/*
 * Records per-thread method entry and exit times and, once the outermost instrumented call
 * returns, prints them as one log-record map. onEnter appends a MethodCall to the current thread's
 * list and raises that thread's depth counter. onExit stamps the end time on the latest open
 * matching call and lowers the depth. When the depth reaches zero, flush turns the list into
 * thread attributes plus start/end events, prints the map to standard output and removes both
 * thread-local values.
 */
package valvadex.android.agent.instrumentation.stacktrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallStackTracer {

    private static final ThreadLocal<List<MethodCall>> callStack = new ThreadLocal<List<MethodCall>>() {
        @Override
        protected List<MethodCall> initialValue() {
            return new ArrayList<>();
        }
    };

    private static final ThreadLocal<Integer> callDepth = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    private static class MethodCall {
        final String className;
        final String methodName;
        final long startTime;
        /**
         * -1 marks a call that has not exited yet; flush writes it out unchanged if no matching
         * onExit ever came.
         */
        long endTime = -1L;

        MethodCall(String className, String methodName, long startTime) {
            this.className = className;
            this.methodName = methodName;
            this.startTime = startTime;
        }
    }

    public static void onEnter(String className, String methodName) {
        List<MethodCall> stack = callStack.get();
        // Calls stay in entry order, so index 0 is the first call since the last flush, which
        // flush treats as the root.
        stack.add(new MethodCall(className, methodName, System.currentTimeMillis()));

        int depth = callDepth.get();
        callDepth.set(depth + 1);
    }

    public static void onExit(String className, String methodName) {
        long now = System.currentTimeMillis();
        List<MethodCall> stack = callStack.get();

        // 가장 마지막에 일치하는 호출의 endTime 기록
        for (int i = stack.size() - 1; i >= 0; i--) {
            MethodCall call = stack.get(i);
            // Scanning backwards and requiring an open call pairs recursion correctly: with A
            // entered twice, the first onExit closes the inner A. If nothing matches, no time is
            // stamped but depth still drops.
            if (call.className.equals(className) &&
                    call.methodName.equals(methodName) &&
                    call.endTime == -1L) {

                call.endTime = now;
                break;
            }
        }

        int depth = callDepth.get() - 1;
        callDepth.set(depth);

        // Only the exit that brings depth back to zero flushes; e.g. enter A, enter B, exit B
        // leaves depth 1, then exit A reaches 0 and prints both calls.
        if (depth == 0) {
            flush();
        }
    }

    public static void flush() {
        List<MethodCall> calls = callStack.get();
        // With nothing recorded, flush prints nothing and leaves the thread-local state as it is.
        if (calls == null || calls.isEmpty()) return;

        // 루트 호출의 시작/종료 시각
        long startTime = calls.get(0).startTime;
        // If flush is called directly while the root call is still open, this is -1.
        long endTime = calls.get(0).endTime;

        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        long threadId = currentThread.getId();
        int threadPriority = currentThread.getPriority();
        // The main thread is recognised by its name alone.
        boolean isMainThread = "main".equals(threadName);

        // Resource attributes
        Map<String, Object> resourceAttributes = new LinkedHashMap<>();
        resourceAttributes.put("thread", threadName);
        resourceAttributes.put("thread_id", threadId);
        resourceAttributes.put("thread_priority", threadPriority);
        resourceAttributes.put("is_main_thread", isMainThread);
        resourceAttributes.put("call_count", calls.size());
        // Written as a fixed 0 rather than the tracked depth.
        resourceAttributes.put("call_depth", 0);
        resourceAttributes.put("start_time_unix_milli", startTime);
        resourceAttributes.put("end_time_unix_milli", endTime);

        // Events
        List<Map<String, Object>> events = new ArrayList<>();

        for (MethodCall call : calls) {
            String methodFullName = call.className + "." + call.methodName;

            Map<String, Object> startEvent = new LinkedHashMap<>();
            startEvent.put("name", methodFullName + ":start");
            startEvent.put("time_unix_milli", call.startTime);
            events.add(startEvent);

            Map<String, Object> endEvent = new LinkedHashMap<>();
            endEvent.put("name", methodFullName + ":end");
            endEvent.put("time_unix_milli", call.endTime);
            events.add(endEvent);
        }

        // LogRecord
        Map<String, Object> logRecord = new LinkedHashMap<>();
        // New random ids on each flush, so separate flushes share no trace or span id.
        logRecord.put("trace_id", UUID.randomUUID().toString());
        logRecord.put("span_id", UUID.randomUUID().toString());
        logRecord.put("time_unix_milli", startTime);
        logRecord.put("name", "callstack.trace");
        logRecord.put("attributes", resourceAttributes);
        logRecord.put("events", events);

        System.out.println("[CallStackTracer] LogRecord = " + logRecord);

        // Clear state
        callStack.remove();
        callDepth.remove();
    }
}
