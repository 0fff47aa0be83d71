/*
 * An immutable value object: every field is final and set once in the constructor, and there is no
 * logic beyond the getters.
 */
package com.lorsarix.a.request;

/**
 * The data of one outgoing MMS, carried as the tag of its UploadMediaRequest and SendMmsRequest:
 * sender account, recipient, text, the local file name, the name the file is stored under on the
 * server ("mm<id>-<name>") and the message's row id.
 */
public final class SmsRequest
{
    private final int userId;
    private final String token;
    private final String to;
    private final String from;
    private final String text;
    private final String fileId;
    private final String fileName;
    /**
     * A boxed Long, so the row id can be null where there is no row.
     */
    private final Long rowId;

    public SmsRequest(int userId, String token, String to, String from, String text,
                      String fileId, String fileName, Long rowId)
    {
        this.userId = userId;
        this.token = token;
        this.to = to;
        this.from = from;
        this.text = text;
        this.fileId = fileId;
        this.fileName = fileName;
        this.rowId = rowId;
    }

    public int getUserId() { return userId; }
    public String getToken() { return token; }
    public String getTo() { return to; }
    public String getFrom() { return from; }
    public String getText() { return text; }
    /** The local file name. */
    public String getFileId() { return fileId; }
    /** The name the file is uploaded and sent under. */
    public String getFileName() { return fileName; }
    public Long getRowId() { return rowId; }
}
