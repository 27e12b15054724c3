/*
 * Holds one stored chat message as three values fixed at construction (the text, its time string
 * and a data type) and exposes them only through getters.
 */
package app.data;

/** One AllChat_Pro or Other_Apps_Messages row: text (or picture path), date and sent/received flag. */
public class ChatMessage {

    private final String message;
    private final String time;
    private final String dataType;

    public ChatMessage(String message, String time, String dataType) {
        this.message = message;
        this.time = time;
        this.dataType = dataType;
    }

    /**
     * Leaves the data type null, for callers that have no type to record.
     */
    public ChatMessage(String message, String time) {
        this(message, time, null);
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getDataType() {
        return dataType;
    }
}
