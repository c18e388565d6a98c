/*
 * Holds employees both as an ordered list and as a map keyed by number, with lookups by either.
 * The image lookups find the employee here and then read the bytes through Employee.GetImage, so
 * they depend on the static Employee.EmployeeImageMap rather than on these nodes.
 */
package dst.net.droid;

import dst.net.jsonObj.EmployeeImage;

import java.util.List;
import java.util.Map;

/**
 * Información del trabajador
 */

public class EmployeeData {
    public Map<Integer, EmployeeImage> MapNodes;
    public List<EmployeeImage> Nodes;
    public int Root;
    public EmployeeData(){

    }

    public EmployeeImage GetEmployee(int number){
        EmployeeImage item = null;
        item = MapNodes.get(number);
        if ( item != null )
            return item;
        else
            return null;
    }

    /**
     * An out-of-range position is caught and returns null instead of throwing.
     */
    public EmployeeImage GetEmployeeByPosition(int position){
        EmployeeImage item = null;
        try {
            item = Nodes.get(position);
            if ( item != null )
                return item;
            else
                return null;
        }
        catch (Exception x){
            return null;
        }
    }

    /**
     * Unlike GetEmployeeByPosition this has no catch, so a position outside a standard List throws
     * IndexOutOfBoundsException.
     */
    public byte[] GetImage(int position){
        EmployeeImage emp = Nodes.get(position);
        if (emp != null)
            return Employee.GetImage(emp.Number);
        else
            return null;
    }

    public byte[] GetImageByNumber(int number){
        EmployeeImage emp = MapNodes.get(number);
        if (emp != null)
            return Employee.GetImage(emp.Number);
        else
            return null;
    }
}
