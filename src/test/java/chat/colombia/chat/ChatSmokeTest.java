package chat.colombia.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatSmokeTest extends ChatTestBase {
    @Test
    public void connects() throws Exception {
        start("smoke1", true);
        activity.getService().getConnection().getIrc().joinChannel("#amigos");
        waitFor(() -> pages().indexOf("#amigos") != -1);
        assertEquals(2, pages().getQueueCount());
    }
}
