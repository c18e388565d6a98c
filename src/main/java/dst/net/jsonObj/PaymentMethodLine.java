/*
 * Holds one payment method code with its room-charge and serial flags.
 */
package dst.net.jsonObj;

public class PaymentMethodLine {
    public String Code;
    public boolean ChargeToRoom;
    public boolean SerialIdOk;
}
