/*
 * Builds four fixed voxel shapes once, at class load: a left and a right variant, each in a
 * selection form and a collision form. Every shape is the union of axis-aligned boxes written in
 * sixteenths of a block, as Block.box expects, so 16 spans one full block and values above 16
 * reach into the space over it. Each collision shape repeats the first eleven boxes of its
 * selection shape and leaves out the rest.
 */
package ai.ralbevik.measurement.platform;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ArtDeskShapes {
    private ArtDeskShapes() {
    }

    /**
     * The two-deep boxes at x 11 to 16 climb from a top of y 16 at z 1 to a top of y 20.5 at z 15,
     * a staircase standing in for a slope. Each later group of five boxes forms an open rim: four
     * half-sixteenth walls two high around a half-sixteenth floor, for example x 0 to 10.5 by z 11
     * to 14.5 for the first group.
     */
    static final VoxelShape LEFT_SELECTION = combine(
            new double[]{0.5, 0, 1, 9.5, 14, 14.5},
            new double[]{0, 13.5, 0.5, 16, 14.5, 15.5},
            new double[]{9.5, 2, 13.5, 16, 3.5, 14.5},
            new double[]{0, 14.5, 1, 11, 15.5, 15},
            new double[]{11, 14, 1, 16, 16, 3},
            new double[]{11, 14.5, 3, 16, 16.5, 5},
            new double[]{11, 15.5, 5, 16, 17.5, 7},
            new double[]{11, 16, 7, 16, 18, 9},
            new double[]{11, 17, 9, 16, 19, 11},
            new double[]{11, 17.5, 11, 16, 19.5, 13},
            new double[]{11, 18.5, 13, 16, 20.5, 15},
            new double[]{0, 15.5, 11, 10.5, 17.5, 11.5},
            new double[]{0, 15.5, 14, 10.5, 17.5, 14.5},
            new double[]{10, 15.5, 11.5, 10.5, 17.5, 14},
            new double[]{0, 15.5, 11.5, 0.5, 17.5, 14},
            new double[]{0.5, 15.5, 11.5, 10, 16, 14},
            new double[]{0, 15.5, 7, 4.5, 17.5, 7.5},
            new double[]{0, 15.5, 10.5, 4.5, 17.5, 11},
            new double[]{4, 15.5, 7.5, 4.5, 17.5, 10.5},
            new double[]{0, 15.5, 7.5, 0.5, 17.5, 10.5},
            new double[]{0.5, 15.5, 7.5, 4, 16, 10.5},
            new double[]{0, 15.5, 4, 2.5, 17.5, 4.5},
            new double[]{0, 15.5, 6, 2.5, 17.5, 6.5},
            new double[]{2, 15.5, 4.5, 2.5, 17.5, 6},
            new double[]{0, 15.5, 4.5, 0.5, 17.5, 6},
            new double[]{0.5, 15.5, 4.5, 2, 16, 6}
    );

    static final VoxelShape LEFT_COLLISION = combine(
            new double[]{0.5, 0, 1, 9.5, 14, 14.5},
            new double[]{0, 13.5, 0.5, 16, 14.5, 15.5},
            new double[]{9.5, 2, 13.5, 16, 3.5, 14.5},
            new double[]{0, 14.5, 1, 11, 15.5, 15},
            new double[]{11, 14, 1, 16, 16, 3},
            new double[]{11, 14.5, 3, 16, 16.5, 5},
            new double[]{11, 15.5, 5, 16, 17.5, 7},
            new double[]{11, 16, 7, 16, 18, 9},
            new double[]{11, 17, 9, 16, 19, 11},
            new double[]{11, 17.5, 11, 16, 19.5, 13},
            new double[]{11, 18.5, 13, 16, 20.5, 15}
    );

    /**
     * Moves the body to x 6.5 to 14 and runs the steps from x 0 to 14 instead, and adds an upright
     * box at x 14 to 16 along z 0 to 12. Its last two, selection-only boxes reach y 24.5, which is
     * 8.5 sixteenths above the block's top.
     */
    static final VoxelShape RIGHT_SELECTION = combine(
            new double[]{6.5, 0, 1, 14, 14, 14.5},
            new double[]{0, 13.5, 0.5, 14.5, 14.5, 15.5},
            new double[]{0, 2, 13.5, 6.5, 3.5, 14.5},
            new double[]{14, 2, 0, 16, 14, 12},
            new double[]{0, 14, 1, 14, 16, 3},
            new double[]{0, 14.5, 3, 14, 16.5, 5},
            new double[]{0, 15.5, 5, 14, 17.5, 7},
            new double[]{0, 16, 7, 14, 18, 9},
            new double[]{0, 17, 9, 14, 19, 11},
            new double[]{0, 17.5, 11, 14, 19.5, 13},
            new double[]{0, 18.5, 13, 14, 20.5, 15},
            new double[]{13, 15.5, 9, 15, 24.5, 12.5},
            new double[]{8, 23, 9, 13, 24.5, 12.5}
    );

    static final VoxelShape RIGHT_COLLISION = combine(
            new double[]{6.5, 0, 1, 14, 14, 14.5},
            new double[]{0, 13.5, 0.5, 14.5, 14.5, 15.5},
            new double[]{0, 2, 13.5, 6.5, 3.5, 14.5},
            new double[]{14, 2, 0, 16, 14, 12},
            new double[]{0, 14, 1, 14, 16, 3},
            new double[]{0, 14.5, 3, 14, 16.5, 5},
            new double[]{0, 15.5, 5, 14, 17.5, 7},
            new double[]{0, 16, 7, 14, 18, 9},
            new double[]{0, 17, 9, 14, 19, 11},
            new double[]{0, 17.5, 11, 14, 19.5, 13},
            new double[]{0, 18.5, 13, 14, 20.5, 15}
    );

    /**
     * Folds the boxes into one shape, starting from Shapes.empty, so a call with no arguments
     * yields an empty shape. Each array is read as minX, minY, minZ, maxX, maxY, maxZ, and an
     * array with fewer than six entries throws ArrayIndexOutOfBoundsException.
     */
    private static VoxelShape combine(double[]... boxes) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : boxes) {
            shape = Shapes.or(shape, Block.box(box[0], box[1], box[2], box[3], box[4], box[5]));
        }
        return shape;
    }
}
