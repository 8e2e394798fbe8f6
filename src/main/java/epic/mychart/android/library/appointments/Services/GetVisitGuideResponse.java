/*
 * Gson-mapped result of a visit guide request. It holds the document bytes, a file name, a
 * resource ticket, and a numeric file status that is turned into an enum when read.
 */
package epic.mychart.android.library.appointments.Services;

import com.google.gson.annotations.SerializedName;

public class GetVisitGuideResponse {
    /**
     * Gson fills each field from the JSON key in its SerializedName annotation, not from the field
     * name.
     */
    @SerializedName("BlobResourceTicket")
    private String _blobResourceTicket;

    @SerializedName("Data")
    private byte[] _data;

    @SerializedName("FileName")
    private  String  _fileName;

    @SerializedName("FileStatus")
    private  int  _fileStatusValue;

    public enum FileStatus {
        FAILED(0),
        SUCCESS(1),
        INPROGRESS(2),
        INVALID(3);

        private final int _value;

        FileStatus(int value) {
            _value = value;
        }

        /**
         * Scans every constant for a matching code. Unknown codes, such as 7, fall back to FAILED.
         */
        public static FileStatus toFileStatus(int value)
        {
            for (FileStatus fileStatus : values()) {
                if(value == fileStatus.getIntValue()) {
                    return  fileStatus;
                }
            }

            return FAILED;
        }

        int getIntValue() {
            return _value;
        }
    };


    public String getBlobResourceTicket() {return _blobResourceTicket;}

    public void setData(byte[] data) {
        _data = data;
    }

    public byte[] getData() {
        return _data;
    }

    public String getFileName() {
        // A null or empty name from the response is replaced with the fixed name
        // PatientVisitGuide.
        if(_fileName != null && !_fileName.isEmpty() ) {
            return _fileName;
        }

        return "PatientVisitGuide";
    }

    public FileStatus getFileStatus(){

        return FileStatus.toFileStatus(_fileStatusValue);
    }
}
