/*
 * Gives each device kind a fixed model box and each valid stack a fixed list of poses. It computes
 * per-device axis-aligned boxes by sending the eight corners of every model box through that
 * device's pose, then through a stack-wide yaw around (8, 8). poses rejects stacks of bad shape,
 * and bounds relies on it returning one pose per stack entry in the same order.
 */
package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Transforms and bounds for stacked device models. */
public final class DeviceLayout {
    private DeviceLayout() {}

    public record Point(double x, double y, double z) {}

    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}

    /** Tilts the model around X, then yaws it around the model center (8, 8), and offsets it by the pose. */
    public record Pose(double x, double y, double z, double yaw, double tilt, double scale) {
        /**
         * Scale applies to the offsets from (8, 8) in x and z but from 0 in y. Tilt then rotates
         * in the y-z plane and yaw in the x-z plane. With tilt -90, tiltedY equals centeredZ and
         * tiltedZ equals -modelY. For a notebook, z 2.64575 to 13.35425 gives y offsets of
         * ±5.35425, so the pose y of 5.35425 used below puts the lowest corner at 0.
         */
        public Point transform(double modelX, double modelY, double modelZ) {
            double tiltRadians = Math.toRadians(tilt);
            double yawRadians = Math.toRadians(yaw);
            double centeredX = (modelX - 8.0) * scale, modelYScaled = modelY * scale;
            double centeredZ = (modelZ - 8.0) * scale;
            double tiltedY = modelYScaled * Math.cos(tiltRadians) - centeredZ * Math.sin(tiltRadians);
            double tiltedZ = modelYScaled * Math.sin(tiltRadians) + centeredZ * Math.cos(tiltRadians);
            return new Point(x + centeredX * Math.cos(yawRadians) + tiltedZ * Math.sin(yawRadians),
                    y + tiltedY, z - centeredX * Math.sin(yawRadians) + tiltedZ * Math.cos(yawRadians));
        }
    }

    public static Bounds modelBounds(DeviceStacks.Kind kind) {
        // The switch has no default, so a new Kind fails to compile until a case is added here.
        return switch (kind) {
            case PEN -> new Bounds(7.31875, 0, 4.225, 8.68125, 1.1125, 11.775);
            case NOTEBOOK -> new Bounds(6.46, 0, 2.64575, 9.54, 2.717, 13.35425);
            case TABLET -> new Bounds(3.476, 0, 4.2885, 12.524, 2.678, 11.7115);
        };
    }

    /** Fixed poses per stack; the only mixed stack allowed is one pen with one notebook. */
    public static List<Pose> poses(List<DeviceStacks.Kind> stack) {
        if (stack.isEmpty()) return List.of();
        // Unlike DeviceStacks.valid, which returns false, an oversized stack or a null entry
        // throws here.
        if (stack.size() > DeviceStacks.MAX_DEVICES || stack.stream().anyMatch(Objects::isNull))
            throw new IllegalArgumentException("Invalid device layout");
        // A stack counts as mixed when any entry differs from the first one.
        boolean mixed = stack.stream().anyMatch(kind -> kind != stack.get(0));
        if (mixed) {
            if (stack.size() != 2 || !stack.contains(DeviceStacks.Kind.PEN) || !stack.contains(DeviceStacks.Kind.NOTEBOOK))
                throw new IllegalArgumentException("Invalid mixed device layout");
            // Mapping keeps the stack order, so pose i belongs to stack.get(i), which bounds
            // depends on.
            return stack.stream().map(kind -> kind == DeviceStacks.Kind.PEN
                ? new Pose(7.25, 0, 4.95, 80, 0, 1)
                : new Pose(9.10, 5.35425, 9.15, -10, -90, 1)).toList();
        }
        // A stack here holds one to three entries of a single kind, so each default case covers
        // exactly three devices.
        return switch (stack.get(0)) {
            case PEN -> switch (stack.size()) {
                case 1 -> List.of(new Pose(8, 0, 8, 35, 0, 1));
                case 2 -> List.of(new Pose(8, 0, 8, 30, 0, 1),
                    new Pose(7.399931754619, 0.982044806334, 8.420172308856, -55, 16, 1));
                default -> List.of(new Pose(8, 0, 8, 30, 0, 1),
                    new Pose(6.761702371276, 0.982044806334, 6.996837042149, -55, 16, 1),
                    new Pose(9.158176690634, 0.982044806334, 9.016915075232, 145, 16, 1));
            };
            case NOTEBOOK -> switch (stack.size()) {
                case 1 -> List.of(new Pose(8, 5.35425, 9, -7, -90, 1));
                case 2 -> List.of(new Pose(6, 5.35425, 8.8, -8, -90, 1), new Pose(10, 5.35425, 10, 10, -90, 1));
                default -> List.of(new Pose(4.65, 5.35425, 9.8, -10, -90, 1),
                    new Pose(10.65, 5.35425, 9.4, 9, -90, 1), new Pose(8, 5.35425, 13.4, -4, -90, 1));
            };
            case TABLET -> switch (stack.size()) {
                case 1 -> List.of(new Pose(8, 0, 8, 0, 0, 1));
                case 2 -> List.of(new Pose(7.7, 0, 8.3, -8, 0, 1), new Pose(8.3, 2.67799950242, 7.7, 5, 0, 1));
                default -> List.of(new Pose(7.7, 0, 8.3, -8, 0, 1), new Pose(8.3, 2.67799950242, 7.7, 5, 0, 1),
                    new Pose(7.65, 5.212998908758, 7.15, -3, 0, 1));
            };
        };
    }

    /** Axis-aligned bounds of each posed device after yawing the stack around (8, 8). */
    public static List<Bounds> bounds(List<DeviceStacks.Kind> stack, double yawDegrees) {
        // An invalid stack throws from poses before any bounds are computed, and an empty stack
        // yields an empty list.
        List<Pose> poses = poses(stack);
        List<Bounds> result = new ArrayList<>();
        // Uses the same rotation form as the yaw in Pose.transform, applied a second time around
        // (8, 8) for the whole stack; a yaw of 0 leaves every point unchanged.
        double cos = Math.cos(Math.toRadians(yawDegrees)), sin = Math.sin(Math.toRadians(yawDegrees));
        for (int i = 0; i < poses.size(); i++) {
            Bounds model = modelBounds(stack.get(i));
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            // All eight corners are transformed because a rotated box reaches its extremes at its
            // corners.
            for (double x : new double[]{model.minX(), model.maxX()})
                for (double y : new double[]{model.minY(), model.maxY()})
                    for (double z : new double[]{model.minZ(), model.maxZ()}) {
                        Point point = poses.get(i).transform(x, y, z);
                        double renderedX = 8 + (point.x() - 8) * cos + (point.z() - 8) * sin;
                        double renderedZ = 8 - (point.x() - 8) * sin + (point.z() - 8) * cos;
                        minX = Math.min(minX, renderedX); maxX = Math.max(maxX, renderedX);
                        minY = Math.min(minY, point.y()); maxY = Math.max(maxY, point.y());
                        minZ = Math.min(minZ, renderedZ); maxZ = Math.max(maxZ, renderedZ);
                    }
            // Only minY is clamped at 0, so a tilted corner below the floor does not extend the
            // box downward; maxY stays as computed.
            result.add(new Bounds(minX, Math.max(0, minY), minZ, maxX, maxY, maxZ));
        }
        return List.copyOf(result);
    }
}
