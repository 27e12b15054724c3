package chat;

/**
 * Made by NotiService_Sticky when it starts; the service keeps its chats in DatabaseHelper and
 * uses nothing of this object.
 */
public class ChatStore {
}
