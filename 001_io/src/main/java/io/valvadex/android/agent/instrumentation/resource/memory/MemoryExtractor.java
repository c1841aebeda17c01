/*
 * Keeps the six newest memory samples pushed by MemoryMeasure. It copies them, split into Dalvik,
 * native and other PSS arrays, into spans at start and into log records at creation. The sample
 * deque is static and guarded by its own monitor, so every instance of the class reads the one
 * window that the singleton fills. Each array has six slots, oldest first, and the slots after the
 * last sample stay at zero.
 */
package io.valvadex.android.agent.instrumentation.resource.memory;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanExtractor;

import java.util.ArrayDeque;
import java.util.Deque;

public class MemoryExtractor implements SpanExtractor, LogRecordExtractor, MemoryUsageObserver {

    /* ─────────────────────────────
     * Singleton instance
     * ───────────────────────────── */
    private static final MemoryExtractor INSTANCE = new MemoryExtractor();

    /**
     * Typed as MemoryUsageObserver, so callers of this accessor see only the callback side.
     */
    public static MemoryUsageObserver getInstance() { return INSTANCE; }

    /* ─────────────────────────────
     * Circular buffer (최대 6개 샘플)
     * ───────────────────────────── */
    private static final int MAX_SAMPLES = 6;
    /**
     * The constructor argument is only a starting capacity; the limit of six comes from the check
     * in the callback.
     */
    private static final Deque<MemoryInfo> QUEUE = new ArrayDeque<MemoryInfo>(MAX_SAMPLES);

    /* ─────────────────────────────
     * MemoryUsageObserver callback
     * ───────────────────────────── */
    @Override
    public void onMemoryUsageMeasured(MemoryInfo info) {
        // When the deque is full, the oldest sample is dropped first, so the window holds the six
        // newest samples in order.
        // QUEUE is the lock: the extractors that read it are other instances of this class.
        synchronized (QUEUE) {
            if (QUEUE.size() == MAX_SAMPLES) QUEUE.removeFirst();
            QUEUE.addLast(info);
        }
    }

    /* ─────────────────────────────
     * Interface methods
     * ───────────────────────────── */
    @Override
    public void onCreate(LogRecord record) {
        synchronized (QUEUE) {
            // Filling all three arrays under the lock keeps them from the same set of samples, so
            // a sample arriving between two calls cannot shift one array against the others.
            record.setMemoryDalvic(toDalvikArray());
            record.setMemoryNative(toNativeArray());
            record.setMemoryOther(toOtherArray());
        }
    }

    @Override
    public void onStart(Span span) {
		synchronized (QUEUE) {
    	
			// With no samples, the three setters receive the same zero-filled array instance.
			if (QUEUE.isEmpty()) {
			
				double[] emptyArray = new double[MAX_SAMPLES];
				for(int i=0; i<MAX_SAMPLES; i++) 
					emptyArray[i] = 0.0;
			
				span.setMemoryDalvic(emptyArray);
				span.setMemoryNative(emptyArray);
				span.setMemoryOther(emptyArray);
			
			}
			else {
				// Same as onCreate: each array is new and holds zeros after the last sample.
				span.setMemoryDalvic(toDalvikArray());
				span.setMemoryNative(toNativeArray());
				span.setMemoryOther(toOtherArray());
			}
		}
    }

    @Override
    public void onEnd(Span span) {
        // nothing
    }

    /* ─────────────────────────────
     * Helpers
     * ───────────────────────────── */
    private double[] toPrimitiveArray() {
        // Interleaves the three values of each sample, so two samples give [d1, n1, o1, d2, n2,
        // o2].
        double[] arr = new double[QUEUE.size() * 3];
        int i = 0;
        for (MemoryInfo mi : QUEUE) {
            arr[i++] = mi.getDalvikPss();
            arr[i++] = mi.getNativePss();
            arr[i++] = mi.getOtherPss();
        }
        return arr;
    }
    
    private double[] toDalvikArray() {
        // Slot i holds the i-th oldest sample; with four samples, slots 4 and 5 stay 0. The
        // callers hold QUEUE while this iterates.
        double[] arr = new double[MAX_SAMPLES];
        int i = 0;
        for (MemoryInfo mi : QUEUE) {
            arr[i++] = mi.getDalvikPss();
        }
        return arr;
    }
    
    private double[] toNativeArray() {
    	double[] arr = new double[MAX_SAMPLES];
    	int i = 0;
    	for (MemoryInfo mi : QUEUE) {
    		arr[i++] = mi.getNativePss();
    	}
    	return arr;
    }
    
    private double[] toOtherArray() {
    	double[] arr = new double[MAX_SAMPLES];
    	int i = 0;
    	for (MemoryInfo mi : QUEUE) {
    		arr[i++] = mi.getOtherPss();
    	}
    	return arr;
    }
}
