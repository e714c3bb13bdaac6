/*
 * Mutable record of a profile edit: which profile, the new nickname and image, whether the
 * nickname changed, and an int type.
 */
package imox.condo.app.entity;

public class ProfileChange{
    private String profileId;
    private String newNickName;

    private String newImage;
    /**
     * This flag is set on its own and is not derived from newNickName. It defaults to false.
     */
    private boolean nickNameChanged;
    /**
     * No type values are defined here, and an unset object holds 0.
     */
    private int type;


    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getNewNickName() {
        return newNickName;
    }

    public void setNewNickName(String newNickName) {
        this.newNickName = newNickName;
    }

    public String getNewImage() {
        return newImage;
    }

    public void setNewImage(String newImage) {
        this.newImage = newImage;
    }

    public boolean isNickNameChanged() {
        return nickNameChanged;
    }

    public void setNickNameChanged(boolean nickNameChanged) {
        this.nickNameChanged = nickNameChanged;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
