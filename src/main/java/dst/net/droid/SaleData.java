package dst.net.droid;

import dst.net.jsonObj.FreezeSalesOrderLine;

import java.util.ArrayList;

//Esta clase proporcionará métodos auxiliares para ayudar a devolver o conocer datos de la venta de forma ágil y automatizada

public class SaleData {

    //Campos para gestionar propinas y otros requisitos relacionados con la gestión del ticket
	public ArrayList<FreezeSalesOrderLine> SaleLines;
	/**
	 * One diner by default.
	 */
	public int TableMembers = 1;
	public boolean ApplyOfficialTip;

	//Devuelve un bool true si encuentra almenos una linea con Peso marcado como 1 devuelve true para poder inyecta el peso a esa linea
	public boolean HasWeightLinesNoSetted() {
		for (FreezeSalesOrderLine line: SaleLines) {
			if (line.Weight == 1)
				return true;
		}
		return false;
	}

	//Devuelve un true si hay almenos una linea con el Peso a 0 y con un precio por peso mayor que 0
	public boolean HasWeight0Lines() {
		for (FreezeSalesOrderLine line: SaleLines) {
			if (line.Weight == 0 && line.WeightPrice > 0)
				return true;
		}
		return false;	
	}

}
