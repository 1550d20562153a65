package bean;

/** A firmware file on the phone: its name and folder. */
public class DownloadFile {
    public String fileName;
    public String dirPath;
}
