package io.valvadex.android.plugin.volley.visitor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class VolleyVisitorHelper {
    /**
     * AdviceAdapter needs expanded frames. COMPUTE_MAXS covers the extra slot each DUP adds, and
     * the inserted code has no branches, so existing frames stay valid.
     */
    public byte[] transformClass(byte[] originalBytes) {
        // 1. 원본 바이트 코드 기반으로 ClassReader 생성
        ClassReader cr = new ClassReader(originalBytes);

        // 2. ClassWriter: 수정된 클래스를 생성하기 위한 ASM 도구
        //    COMPUTE_MAXS: 스택 크기 자동 계산 (프레임 계산 없이)
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

        // 3. ClassVisitor 연결: 변환 로직을 담은 VolleyVisitor를 실행
        VolleyVisitor cv = new VolleyVisitor(cw);

        // 4. 변환 시작 (EXPAND_FRAMES로 프레임 복원)
        cr.accept(cv, ClassReader.EXPAND_FRAMES);

        // 5. 수정된 클래스 바이트 배열 반환
        return cw.toByteArray();
    }
}
