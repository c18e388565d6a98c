/*
 * One permission rule: its number, whether a password is needed, and that password.
 */
package dst.net.jsonObj;

public class EmployeePermission {
    public int Permission;
    public boolean NeedPassword;
    public String Password;
    public int Type;
    public int RightGroup;
}
