/*
 * Employee record with picture data and a list of restricted permissions, each with its password
 * rule.
 */
package dst.net.jsonObj;

/**
 * Image is Base64 text; ImageBytes is filled on the device.
 */
public class EmployeeImage {
    public int Number;
    public String Image;
    public byte[] ImageBytes;
    public EmployeePermission[] EmployeeNotPermissions;
}
