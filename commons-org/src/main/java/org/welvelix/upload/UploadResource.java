/*
 * Holds one upload's data: a fixed upload id, a file name set only through the constructor, and
 * settable owner, mime type, store location and status, which starts at UPLOADING_STATUS.
 */
package org.welvelix.upload;

/**
 * A file uploaded under an upload id: its name, owner, type and where it is stored.
 */
public class UploadResource {

  public static final int UPLOADING_STATUS = 0;

  /**
   * UploadService sets this on a resource it builds from a parsed request, before the file is
   * written.
   */
  public static final int UPLOADED_STATUS  = 1;

  private final String    uploadId;

  private String          fileName;

  private String          owner;

  private String          mimeType;

  /**
   * A file path; UploadService deletes the file there on removal, and deletes nothing while this
   * is null.
   */
  private String          storeLocation;

  private int             status           = UPLOADING_STATUS;

  /**
   * The file name stays null with this constructor.
   */
  public UploadResource(String uploadId) {
    this.uploadId = uploadId;
  }

  public UploadResource(String uploadId, String fileName) {
    this(uploadId);
    this.fileName = fileName;
  }

  public String getUploadId() {
    return uploadId;
  }

  public String getFileName() {
    return fileName;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getStoreLocation() {
    return storeLocation;
  }

  public void setStoreLocation(String storeLocation) {
    this.storeLocation = storeLocation;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
}
