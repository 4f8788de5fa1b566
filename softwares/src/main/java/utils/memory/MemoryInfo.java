/*
 * Reads heap figures from the platform MemoryMXBean on each call, so every result is a fresh
 * snapshot, except the heap maximum, which is captured once per instance.
 */
package utils.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class MemoryInfo {

    public MemoryMXBean memoryBean = null;
    public double Max = -1;

    {
        memoryBean = ManagementFactory.getMemoryMXBean();
        Max = memoryBean.getHeapMemoryUsage().getMax();
    }

    public double Ratio() {
        // Used bytes divided by the fixed maximum, e.g. 512 MiB used of a 2048 MiB maximum gives
        // 0.25.
        return memoryBean.getHeapMemoryUsage().getUsed() / Max;
    }

    public double Percentage() {
        return Ratio() * 100D;
    }

    public long Commited() {
        return memoryBean.getHeapMemoryUsage().getCommitted();
    }

    public long CommitedMo() {
        // Shifting right by 20 divides by 1,048,576 and truncates, so 1.5 GiB committed reads as
        // 1536 here and as 1 from CommitedGo.
        return memoryBean.getHeapMemoryUsage().getCommitted() >> 20;
    }

    public long CommitedGo() {
        return memoryBean.getHeapMemoryUsage().getCommitted() >> 30;
    }

    public long Used() {
        return memoryBean.getHeapMemoryUsage().getUsed();
    }

    public long UsedMo() {
        return memoryBean.getHeapMemoryUsage().getUsed() >> 20;
    }

    public long UsedGo() {
        return memoryBean.getHeapMemoryUsage().getUsed() >> 30;
    }

}
