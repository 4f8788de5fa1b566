/*
 * Structural similarity index class holding a shared Allocator instance.
 */
package measures;

import utils.memory.Allocator;

/**
 * Structural Similarity Index.
 */
public class SSIM {

private Allocator allocator = Allocator.Instance();


}
