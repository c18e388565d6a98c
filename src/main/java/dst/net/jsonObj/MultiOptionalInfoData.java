/*
 * Flattens an item's option groups into one entry per article, each carrying its group's limits,
 * and offers linear lookups over that flat list. The group definitions come from
 * Parameters.OptionLists, so that list must be filled before FillMultiOptionalInfoData is called.
 */
package dst.net.jsonObj;

import dst.net.droid.Parameters;

import java.util.ArrayList;
import java.util.List;

public class MultiOptionalInfoData {

    public int GroupId;
    public int OptNumber;

    public int NumMaxOptions = 0;
    public int NumMinOptions = 0;
    public int NumFreeOptions = 0;

    /**
     * For each group number in item.ChildOptions, finds the first OptionInfoData with that Number
     * and adds one entry per article, copying the byte limits into ints. Example: ChildOptions
     * [5], where group 5 has articles 10 and 11, gives entries (10, group 5) and (11, group 5).
     * Group numbers with no matching list add nothing. A null ChildOptions raises
     * NullPointerException.
     */
    public static List<MultiOptionalInfoData> FillMultiOptionalInfoData(ItemDataNode item) {
        List<MultiOptionalInfoData> lst = new ArrayList<MultiOptionalInfoData>();
        for (int opt : item.ChildOptions) {
            for (OptionInfoData optionInfoData : Parameters.OptionLists)
            //find option list
            {
                if (optionInfoData.Number == opt) {
                    for (ArticleOptionInfoData article : optionInfoData.Articles) {
                        MultiOptionalInfoData data = new MultiOptionalInfoData();
                        data.OptNumber = article.Number;
                        data.GroupId = opt;
                        data.NumMaxOptions = optionInfoData.NumMaxOptions;
                        data.NumMinOptions = optionInfoData.NumMinOptions;
                        data.NumFreeOptions = optionInfoData.NumFreeOptions;
                        lst.add(data);
                    }
                    // Only the first list with a matching number is used, even if a later one has
                    // the same number.
                    break;
                }
            }

        }
        return lst;
    }

    /**
     * Returns the first entry for the article number, or null; if an article appears in several
     * groups, only the earliest group's entry is found.
     */
    public static MultiOptionalInfoData GetInfoByNumber(int number, List<MultiOptionalInfoData> lst) {
        for (MultiOptionalInfoData multiOptionalInfoData : lst) {
            if (multiOptionalInfoData.OptNumber == number)
                return multiOptionalInfoData;
        }
        return null;
    }

    /**
     * Returns the first entry of the group, or null; every entry of a group carries the same
     * limits, so any of them serves to read them.
     */
    public static MultiOptionalInfoData GetInfoByGroup(int group, List<MultiOptionalInfoData> lst) {
        for (MultiOptionalInfoData multiOptionalInfoData : lst) {
            if (multiOptionalInfoData.GroupId == group)
                return multiOptionalInfoData;
        }
        return null;
    }

}
