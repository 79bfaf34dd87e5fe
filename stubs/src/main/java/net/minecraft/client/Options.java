// Stand-in for the host game: the player's options the mod reads and sets.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }

    public OptionInstance<Boolean> bobView() { return bobView; }
}
