// Stand-in for the host game: a block shape, kept as its boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB box : boxes) action.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(box -> box.move(dx, dy, dz)).toList());
    }
}
