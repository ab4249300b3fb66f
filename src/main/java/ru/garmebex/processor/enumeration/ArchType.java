package ru.garmebex.processor.enumeration;

public enum ArchType {
    ANY,
    /** X86 32 bit */
    X86_32,
    /** X86 64 bit */
    X86_64,
    /** ARM 32 bit */
    ARM_32,
    /** ARM 64 bit */
    ARM_64,
    /** MIPS 32 bit */
    MIPS_32,
    /** MIPS 64 bit */
    MIPS_64,
    /** RISC V 32 bit */
    RISCV_32,
    /** RISC V 64 bit*/
    RISCV_64,
    /** Provides unknown value*/
    UNKNOWN;

    /**
     * Maps the os.arch system property to a constant. A null or unmatched value gives UNKNOWN.
     */
    public static ArchType getCurrent() {
        String tmpStr;

        tmpStr = System.getProperty("os.arch");
        ArchType arch = UNKNOWN;
        if (tmpStr == null) {
            return arch;
        }
        if (tmpStr.contains("x86_32") || tmpStr.equals("x86") || tmpStr.matches("i[3-6]86")) {
            arch = X86_32;
        } else if (tmpStr.contains("x86_64")) {
            arch = X86_64;
        } else if (tmpStr.contains("amd64")) {
            arch = X86_64;
        } else if (tmpStr.startsWith("arm") || tmpStr.startsWith("aarch")) {
            // For arm, mips and riscv, any "64" in the name selects the 64-bit variant. For
            // example, "arm" gives ARM_32, and "arm64" or "aarch64" gives ARM_64.
            arch = tmpStr.contains("64") ? ARM_64 : ARM_32;
        } else if (tmpStr.startsWith("mips")) {
            arch = tmpStr.contains("64") ? MIPS_64 : MIPS_32;
        } else if (tmpStr.startsWith("riscv")) {
            arch = tmpStr.contains("64") ? RISCV_64 : RISCV_32;
        }
        return arch;
    }

    /**
     * Not symmetric, so call it on the module's declared type. ANY.isCompatible(X86_64) is true,
     * but X86_64.isCompatible(ANY) is false.
     */
    public boolean isCompatible(ArchType systemArchType) {
        return this == systemArchType || this == ANY;
    }
}
