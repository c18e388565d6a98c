package dst.net.droid;

/**
 * Permission identifiers kept as plain int constants. Each value must stay unique, since two
 * permissions sharing a number could not be told apart wherever they are compared.
 */
public class TypePermissions 
{
	//Permisos
	public static final int PER_CANCEL_SALES = 44; //Permiso para cancelar ventas
	public static final int PER_MAKE_PAY = 43; //Permiso para poder cobrar
	
	public static final int PER_INVITE_LINE = 45; //Permiso para poder invitar 
	public static final int PER_DELETE_LINE = 46; //Permiso para eliminar linea
	public static final int PER_DELETE_LINE_AFTERTICKET = 47;//Permiso para eliminar linea despues de ticket
	public static final int PER_TABLE_TRANSFER = 48;//Permiso para transferir mesas
	public static final int PER_CHANGE_PRICE = 49; //Permiso para cambiar precio
	public static final int PER_TABLE_EXCLUSIVESALES = 50; //Permiso para que un camarero solo vea sus ventas 
	public static final int PER_CHANGE_PRICE_AFTERKITCHEN = 51;//Permiso para cambiar precio despues de cocina
	
    //Permiso para crear suborden
	public static final int PER_CREATE_SUBORDER = 70; //Permiso para poder crear nueva subórden
   
    public static final int PER_OFFICIAL_TIP = 79; //Permiso para poder cobrar propina
}
