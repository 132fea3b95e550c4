package com.selrobex.memory.memoryblock;

/** <p>The memory a thread takes for queries; the kernel of this server keeps none, see {@code Kernel.getMemoryContext()}.</p> */
public interface MemoryContext {
	/** Frees the blocks taken by the current thread. */
	void releaseLocalBlocks();
}
