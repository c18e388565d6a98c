/*
 * Static store of employee images and permissions shared across the app. GetImage looks an
 * employee up by number in EmployeeImageMap and returns its image bytes, or null when the entry is
 * missing or has no bytes.
 */
package dst.net.droid;

import android.util.SparseArray;

import dst.net.jsonObj.EmployeeImage;
import dst.net.jsonObj.EmployeePermission;

import java.util.List;

/**
 * Información del trabajador
 */

public class Employee {
    public static List<EmployeeImage> EmployeeImageList;
    public static SparseArray<EmployeeImage> EmployeeImageMap;

    /**
     * Empties the collections in place; a collection that is still null is skipped.
     */
    public static void ClearItems(){
        if (EmployeeImageList != null)
            EmployeeImageList.clear();
        if (EmployeeImageMap != null)
            EmployeeImageMap.clear();
    }

    public static byte[] GetImage(int number){
        if (EmployeeImageMap.get(number) != null && EmployeeImageMap.get(number).ImageBytes.length > 0)
            return EmployeeImageMap.get(number).ImageBytes;
        else
            return null;
    }

    /**
     * A non-null result means permNumber is in the current employee's EmployeeNotPermissions list.
     * It returns null when the number is absent or AndroidOperations.CurrentEmployee has no entry.
     */
    public static EmployeePermission GetPermission(int permNumber){
        EmployeeImage empl = EmployeeImageMap.get(AndroidOperations.CurrentEmployee);
        if (empl != null)
            for (EmployeePermission perm : empl.EmployeeNotPermissions)
                if (perm.Permission == permNumber)
                    return perm;
        return null;
    }
}
