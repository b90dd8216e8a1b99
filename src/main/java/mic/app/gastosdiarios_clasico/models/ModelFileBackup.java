package mic.app.gastosdiarios_clasico.models;

/**
 * One backup in a backup list. Server backups carry idBackup, dateCreation and createdIn; device,
 * Drive and Dropbox backups carry fileName, fileDate ("" when the name has no date) and
 * fileFormat, and Drive ones also fileId.
 */
public class ModelFileBackup {
    private String idBackup, dateCreation, createdIn;
    private String fileName, fileDate, fileFormat, fileId;

    // server
    public ModelFileBackup(String idBackup, String dateCreation, String createdIn) {
        this.idBackup = idBackup;
        this.dateCreation = dateCreation;
        this.createdIn = createdIn;
    }

    // Drive
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, String fileId) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileFormat = fileFormat;
        this.fileId = fileId;
    }

    /**
     * Device and Dropbox. The size is accepted but not kept: no list reads it.
     */
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, long size) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileFormat = fileFormat;
    }

    // getters
    public String getIdBackup() {
        return idBackup;
    }

    public String getDateCreation() {
        return dateCreation;
    }

    public String getCreatedIn() {
        return createdIn;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getFileId() {
        return fileId;
    }
}
