import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The paid extras: optionA and optionC are the SMS number and text, optionB and optionD the
 * second number and text (from /koe.p). A roll returns 0 only when the SMS was sent.
 */
public final class OptionsData {
   private static int mode = 100;
   public String optionA;
   public String optionB;
   public String optionC;
   public String optionD;
   public int bonusMode = 0;
   public int backdropIndex = -7574735;
   public int highlightIndex = -3100560;

   public final byte roll(int code) {
      mode = 100;
      return send(this.optionA, this.optionC + code);
   }

   public final byte rollWithBonus(int code) {
      mode = 101;
      return send(this.optionB, this.optionD + code);
   }

   public static int getMode() {
      return mode;
   }

   private static byte send(String number, String text) {
      try {
         MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);
         TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(text);
         connection.send(message);
         connection.close();
         return 0;
      } catch (Exception e) {
         return 1;
      }
   }
}
