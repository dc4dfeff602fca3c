/*
 * Describes one remote log file for the uploading side and can be sent between processes as a
 * Parcelable. It carries the file path, an upload mode, a write mode, a size cap and an upload
 * delay in milliseconds. Identity depends only on the path, so params for the same file compare
 * equal whatever their modes.
 */
package com.raltetia.util.log;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteLogParams implements Parcelable{
    private String path;
    private int uploadMode;
    /**
     * 0 makes LockedRemoteLogWriter truncate before each line and ServiceLogUploader reset the
     * target file on each merge; 1 appends.
     */
    private int logMode;
    private long maxSize;
    /**
     * Milliseconds; 0, the value this constructor leaves, makes ServiceLogUploader upload at once
     * instead of scheduling.
     */
    private long delay;

    /**
     * logMode and delay start at 0 and are set afterwards through their setters.
     */
    public RemoteLogParams(String path,int uploadMode,long maxSize) {
        this.path = path;
        this.uploadMode = uploadMode;
        this.maxSize = maxSize;
    }

    public int getUploadMode() {
        return uploadMode;
    }

    public String getPath() {
        return path;
    }

    public int getLogMode() {
        return logMode;
    }

    public void setLogMode(int logMode) {
        this.logMode = logMode;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getMaxSize() {
        return maxSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(path);
        parcel.writeInt(uploadMode);
        parcel.writeInt(logMode);
        parcel.writeLong(maxSize);
        parcel.writeLong(delay);
    }

    public static final Creator<RemoteLogParams> CREATOR=new Creator<RemoteLogParams>() {
        @Override
        public RemoteLogParams createFromParcel(Parcel parcel) {
            return new RemoteLogParams(parcel);
        }

        @Override
        public RemoteLogParams[] newArray(int i) {
            return new RemoteLogParams[i];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: path, uploadMode, logMode, maxSize, delay.
     */
    protected RemoteLogParams(Parcel parcel){
        this.path = parcel.readString();
        this.uploadMode=parcel.readInt();
        this.logMode=parcel.readInt();
        this.maxSize=parcel.readLong();
        this.delay=parcel.readLong();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteLogParams that = (RemoteLogParams) o;

        // Only path is compared, so a registry holding these objects treats a second params for
        // the same file as the same entry.
        return path != null ? path.equals(that.path) : that.path == null;

    }

    @Override
    public int hashCode() {
        // Hashes only the path, so it stays consistent with equals.
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "RemoteLogParams{" +
                "path='" + path + '\'' +
                ", uploadMode=" + uploadMode +
                ", logMode=" + logMode +
                ", maxSize=" + maxSize +
                ", delay=" + delay +
                '}';
    }
}
