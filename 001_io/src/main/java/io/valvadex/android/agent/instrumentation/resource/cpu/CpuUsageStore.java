package io.valvadex.android.agent.instrumentation.resource.cpu;

import java.util.LinkedList;
import java.util.Queue;

/**
 * CpuUsageObserver 인터페이스를 구현하여 CPU 사용률 데이터를 공유 데이터 구조에 저장합니다.
 * 다른 컴포넌트에서 현재 CPU 사용률 데이터를 사용할 수 있도록 제공합니다.
 * 
 * 이 클래스는 싱글톤 패턴을 사용하여 애플리케이션 전체에서 하나의 인스턴스만 사용됩니다.
 */
public class CpuUsageStore implements CpuUsageObserver {

    /**
     * Lazily created under the class lock in getInstance().
     */
    private static CpuUsageStore instance;
    private final Queue<Double> cpuUsageQueue = new LinkedList<>();
    /**
     * Oldest values are dropped beyond this count. At a 10-second interval, that is about the last
     * minute.
     */
    private static final int MAX_CPU_VALUES = 6;

    /**
     * private 생성자를 사용하여 외부에서의 직접적인 인스턴스 생성을 방지합니다.
     */
    private CpuUsageStore() {
    }

    /**
     * CpuUsageStore의 단일 인스턴스를 반환합니다.
     * 인스턴스가 아직 생성되지 않았다면 새로 생성합니다.
     * 
     * @return CpuUsageStore의 인스턴스
     */
    public static synchronized CpuUsageStore getInstance() {
        if (instance == null) {
            instance = new CpuUsageStore();
        }
        return instance;
    }

    /**
     * CpuMeasure 인스턴스에 이 스토어를 관찰자로 등록합니다.
     * 이 메소드는 관계 설정을 명확하게 하기 위해 사용됩니다.
     * 실제 관찰자 등록은 CpuMeasure.addObserver()를 통해 수행됩니다.
     * 
     * @param measure 관찰할 대상 CpuMeasure 인스턴스
     */
    public void registerWith(CpuMeasure measure) {
        measure.addObserver(this);
    }

    @Override
    public void onCpuUsageMeasured(double cpuUsage) {
        synchronized (cpuUsageQueue) {
            // When the queue is full, the oldest sample is evicted before adding, so the size
            // never exceeds six.
            if (cpuUsageQueue.size() >= MAX_CPU_VALUES) {
                cpuUsageQueue.poll();
            }
            cpuUsageQueue.offer(cpuUsage);
        }
    }

    public synchronized double[] getCpuUsageArray() {
    	// The result always has six slots, oldest first, with zeros after the real samples. For
    	// example, two samples a and b give [a, b, 0, 0, 0, 0].
    	double[] cpuUsageArray = new double[MAX_CPU_VALUES];
        int index = 0;
        
        synchronized (cpuUsageQueue) {
            for (Double value : cpuUsageQueue) {
            	cpuUsageArray[index++] = value;
            }
        }
        
        // 나머지 인덱스를 0으로 채움 (값이 6개 미만일 경우)
        while (index < MAX_CPU_VALUES) {
        	cpuUsageArray[index++] = 0;
        }
        
    	return cpuUsageArray;
    }
}
