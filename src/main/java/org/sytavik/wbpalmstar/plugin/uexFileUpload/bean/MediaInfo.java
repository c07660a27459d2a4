package org.sytavik.wbpalmstar.plugin.uexFileUpload.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A photo or video picked on the device (id, path, type 0 photo / 1 video / -1 the "add" tile),
 * or an attachment or annex from the server, read by Gson under the keys the plug-in writes for
 * an attachment (attenUrl is the path). Strings are never null unless the JSON says null.
 */
public class MediaInfo implements Parcelable {

    private String id = "";
    @SerializedName("attenUrl")
    private String path = "";
    private String thumbPath = "";
    private long addTime;
    private int type;
    private long duration;
    private boolean check;
    private String attenId = "";
    private String attenBType = "";
    private String attenFType = "";
    @SerializedName("attenMode")
    private String attenModel = "";
    private String attenName = "";
    private String order = "";
    private String videoCoverUrl = "";

    public MediaInfo() {
    }

    protected MediaInfo(Parcel in) {
        id = in.readString();
        path = in.readString();
        thumbPath = in.readString();
        addTime = in.readLong();
        type = in.readInt();
        duration = in.readLong();
        check = in.readByte() != 0;
        attenId = in.readString();
        attenBType = in.readString();
        attenFType = in.readString();
        attenModel = in.readString();
        attenName = in.readString();
        order = in.readString();
        videoCoverUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        dest.writeString(thumbPath);
        dest.writeLong(addTime);
        dest.writeInt(type);
        dest.writeLong(duration);
        dest.writeByte((byte) (check ? 1 : 0));
        dest.writeString(attenId);
        dest.writeString(attenBType);
        dest.writeString(attenFType);
        dest.writeString(attenModel);
        dest.writeString(attenName);
        dest.writeString(order);
        dest.writeString(videoCoverUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getAttenId() {
        return attenId;
    }

    public String getAttenBType() {
        return attenBType;
    }

    public String getAttenFType() {
        return attenFType;
    }

    public String getAttenModel() {
        return attenModel;
    }

    public String getAttenName() {
        return attenName;
    }

    public String getOrder() {
        return order;
    }

    public String getVideoCoverUrl() {
        return videoCoverUrl;
    }
}
