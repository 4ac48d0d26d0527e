/*
 * Turns a fixed block of HTML table rows, which describe the items of one record, into a JSON
 * dictionary, prints it and writes it to a file. main splits the block into rows and strips the
 * row tag and the cell separators from each row. It maps the cells in order to Item, Description,
 * LongMnemonic, ShortMnemonic, Type, Length, MetricUnits and FPSUnits, and adds one JSON object
 * per row inside a single Records entry whose Rec, Name and Description come from three local
 * strings. The JSON is built by string concatenation, so commas are trimmed by hand and cell text
 * is written without escaping. args is ignored.
 */
package com.melnodor.sb.adapter.wits.dictionary;

import com.melnodor.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class CSVToJSON {
    public CSVToJSON() {}

    public static void main(String[] args)
            throws IOException {
        // Each row is "<TR><TD>" followed by eight cells split by "<TD>", and rows end in CRLF;
        // padding whitespace sits on either side of some cells and is removed by trim later.
        String csv = "<TR><TD>1<TD><A HREF = \"appb.htm#appb1.1\">Well Identifier<TD>WELLID<TD>WID<TD>A<TD>16<TD>----<TD>----\r\n<TR><TD>2   <TD><A HREF = \"appb.htm#appb1.2\">Sidetrack/Hole Sect No.<TD>STKNUM<TD>SKNO<TD>S<TD>2<TD>----<TD>----\r\n<TR><TD>3   <TD><A HREF = \"appb.htm#appb1.3\">Record Identifier  <TD>RECID<TD>RID<TD>S<TD>2<TD>----<TD>----\r\n<TR><TD>4   <TD><A HREF = \"appb.htm#appb1.4\">Sequence Identifier    <TD>SEQID<TD>SQID<TD>L<TD>4<TD>----<TD>----\r\n<TR><TD>5   <TD><A HREF = \"appb.htm#appb1.5\">Date   <TD>DATE    <TD>DATE<TD>L<TD>4<TD>----<TD>----\r\n<TR><TD>6   <TD><A HREF = \"appb.htm#appb1.6\">Time   <TD>TIME    <TD>TIME<TD>L<TD>4  <TD>----    <TD>----\r\n<TR><TD>7   <TD><A HREF = \"appb.htm#appb1.7\">Activity Code  <TD>ACTCOD<TD>ACTC<TD>S<TD>2<TD>----<TD>----\r\n<TR><TD>8   <TD><A HREF = \"appb.htm#appb25.8\">Water Depth (mean)    <TD>WATDEPT <TD>WDPM    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>9   <TD><A HREF = \"appb.htm#appb25.9\">Air Temperature   <TD>AIRTEMP <TD>AIRT    <TD>F   <TD>4   <TD>DEGC    <TD>DEGF\r\n<TR><TD>10  <TD><A HREF = \"appb.htm#appb25.10\">Barometric Pressure  <TD>BARPRES <TD>BARP    <TD>F   <TD>4   <TD>KPA<TD> IHG\r\n<TR><TD>11  <TD><A HREF = \"appb.htm#appb25.11\">Waves, Significant Height    <TD>WVSHGHT <TD>WVSH    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>12  <TD><A HREF = \"appb.htm#appb25.12\">Waves, Maximum Height    <TD>WVMHGHT <TD>WVMH    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>13  <TD><A HREF = \"appb.htm#appb25.13\">Waves, Mean Period   <TD>WVMPER  <TD>WVMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>14  <TD><A HREF = \"appb.htm#appb25.14\">Waves, Direction <TD>WVDIR   <TD>WVDI    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>15  <TD><A HREF = \"appb.htm#appb25.15\">Swell, Significant Height    <TD>SWSHGHT <TD>SWSH<TD>    F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>16  <TD><A HREF = \"appb.htm#appb25.16\">Swell, Maximum Height    <TD>SWMHGHT <TD>SWMH    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>17  <TD><A HREF = \"appb.htm#appb25.17\">Swell, Mean Period   <TD>SWMPER  <TD>SWMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>18  <TD><A HREF = \"appb.htm#appb25.18\">Swell, Direction <TD>SWDIR   <TD>SWDI    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>19  <TD><A HREF = \"appb.htm#appb25.19\">Wind Speed ( 1 min ) <TD>WINDSPD <TD>WSPD    <TD>F   <TD>4   <TD>KPH <TD>MPH\r\n<TR><TD>20  <TD><A HREF = \"appb.htm#appb25.20\">Wind Gusts ( 5 sec ) <TD>WINDGUST    <TD>WGST    <TD>F   <TD>4   <TD>KPH <TD>MPH\r\n<TR><TD>21  <TD><A HREF = \"appb.htm#appb25.21\">Wind Direction   <TD>WINDDIR <TD>WDIR    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>22  <TD><A HREF = \"appb.htm#appb25.22\">Anemometer Height    <TD>ANEMHGHT    <TD>ANEM    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>23  <TD><A HREF = \"appb.htm#appb25.23\">Current Speed    <TD>CURRSPD <TD>CSPD    <TD>S   <TD>2   <TD>KPH <TD>MPH\r\n<TR><TD>24  <TD><A HREF = \"appb.htm#appb25.24\">Current Direction    <TD>CURRDIR <TD>CDIR    <TD>F   <TD>4   <TD>DEG<TD> DEG\r\n<TR><TD>25  <TD><A HREF = \"appb.htm#appb25.25\">Depth current measured   <TD>DEPTCURR    <TD>DCUR    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>26  <TD><A HREF = \"appb.htm#appb25.26\">Vessel Mean Draft    <TD>VESMDRFT    <TD>VMD     <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>27  <TD><A HREF = \"appb.htm#appb25.27\">Heave, Peak-to-Peak (sig)    <TD>HEAVSIG<TD> HVSG<TD>    F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>28  <TD><A HREF = \"appb.htm#appb25.28\">Heave, Peak-to-Peak (max)    <TD>HEAVMAX <TD>HVMX<TD>    F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>29  <TD><A HREF = \"appb.htm#appb25.29\">Heave, Mean Period   <TD>HEAVMPER    <TD>HVMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>30  <TD><A HREF = \"appb.htm#appb25.30\">Roll, Peak-to-Peak  (sig)    <TD>ROLLSIG <TD>RLSG    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>31  <TD><A HREF = \"appb.htm#appb25.31\">Roll, Peak-to-Peak  (max)    <TD>ROLLMAX <TD>RLMX    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>32  <TD><A HREF = \"appb.htm#appb25.32\">Roll, Mean Period    <TD>ROLLMPER    <TD>RLMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>33  <TD><A HREF = \"appb.htm#appb25.33\">Pitch, Peak-to-Peak (sig)    <TD>PTCHSIG <TD>PTSG    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>34  <TD><A HREF = \"appb.htm#appb25.34\">Pitch, Peak-to-Peak (max)    <TD>PTCHMAX <TD>PTMX<TD>    F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>35  <TD><A HREF = \"appb.htm#appb25.35\">Pitch, Mean Period   <TD>PTCHMPER    <TD>PTMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>36  <TD><A HREF = \"appb.htm#appb25.36\">Yaw, Peak-to Peak   (sig)    <TD>YAWSIG  <TD>YWSG<TD>    F <TD>  4   <TD>DEG <TD>DEG\r\n<TR><TD>37  <TD><A HREF = \"appb.htm#appb25.37\">Yaw, Peak-to-Peak   (max)    <TD>YAWMAX  <TD>YWMX    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>38  <TD><A HREF = \"appb.htm#appb25.38\">Yaw, Mean Period <TD>YAWMPER <TD>YWMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>39  <TD><A HREF = \"appb.htm#appb25.39\">Surge, Peak-to-Peak (sig)    <TD>SURGSIG <TD>SUSG<TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>40  <TD><A HREF = \"appb.htm#appb25.40\">Surge, Peak-to-Peak (max)    <TD>SURGMAX <TD>SUMX    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>41  <TD><A HREF = \"appb.htm#appb25.41\">Surge, Mean Period   <TD>SURGMPER    <TD>SUMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>42  <TD><A HREF = \"appb.htm#appb25.42\">Sway, Peak-to-Peak  (sig)    <TD>SWAYSIG <TD>SYSG    <TD>F   <TD>4   <TD>M   <TD>F\r\n<TR><TD>43  <TD><A HREF = \"appb.htm#appb25.43\">Sway, Peak-to-Peak  (max)    <TD>SWAYMAX <TD>SYMX    <TD>F   <TD>4   <TD>M<TD>   F\r\n<TR><TD>44  <TD><A HREF = \"appb.htm#appb25.44\">Sway, Mean Period    <TD>SWAYMPER    <TD>SYMP    <TD>S   <TD>2   <TD>SEC <TD>SEC\r\n<TR><TD>45  <TD><A HREF = \"appb.htm#appb25.45\">Trim <TD>TRIM    <TD>TRIM    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>46  <TD><A HREF = \"appb.htm#appb25.46\">Heel <TD>HEEL    <TD>HEEL    <TD>F   <TD>4   <TD>DEG <TD>DEG\r\n<TR><TD>47  <TD><A HREF = \"appb.htm#appb25.47\">Weather Comments <TD>WSSCOMM <TD>WSCM    <TD>A   <TD>128 <TD>----    <TD>----\r\n<TR><TD>48<TD><A HREF = \"appb.htm#appb25.48\">< SPARE 1 ><TD>SPARE1<TD>SPR1<TD>F<TD>4<TD>----<TD>----\r\n<TR><TD>49<TD><A HREF = \"appb.htm#appb25.48\">< SPARE 2 ><TD>SPARE2<TD>SPR2<TD>F<TD>4<TD>----<TD>----\r\n<TR><TD>50<TD><A HREF = \"appb.htm#appb25.48\">< SPARE 3 ><TD>SPARE3<TD>SPR3<TD>F<TD>4<TD>----<TD>----\r\n<TR><TD>51<TD><A HREF = \"appb.htm#appb25.48\">< SPARE 4 ><TD>SPARE4<TD>SPR4<TD>F<TD>4<TD>----<TD>----\r\n<TR><TD>52<TD><A HREF = \"appb.htm#appb25.48\">< SPARE 5 ><TD>SPARE5<TD>SPR5<TD>F<TD>4<TD>---<TD>----\r\n";
        // Written unquoted as a JSON number and also used in the output file name, so it must be a
        // bare number for the JSON to stay valid.
        String rec = "25";
        String name = "Weather / Sea State";
        String desc = "Weather and Sea State data";

        // split drops the trailing empty string after the final CRLF, so no blank row is
        // processed.
        String[] lines = csv.split("\r\n");

        // Opens the root object, the Records array, the single record and its Items array, which
        // are all closed after the loop.
        String totalOut = "{\n   \"Records\":[\n      {\n          \"Rec\": " + rec + ",\n          \"Name\":\"" + name + "\",\n          \"Description\":\"" + desc + "\",\n          \"Items\":[\n";

        for (String line : lines) {
            // drop the row tag and the leading <TD> before splitting into cells
            String[] fields = line.replace("<TR>", "").substring(4).split("<TD>");
            // Builds one item object per row, one key per cell.
            String output = "            {\n";
            // The cell index alone picks the key; cells past index 7 are ignored, and a short row
            // simply omits the later keys.
            for (int x = 0; x < fields.length; x++) {
                if (x == 0) {
                    // Written unquoted, so the padded cell "8   " becomes the number 8.
                    output = output + "               \"Item\":" + fields[x].trim() + ",\n";
                }

                if (x == 1) {
                    // The lazy pattern removes the first tag, from the first '<' to the next '>'.
                    // For example, `<A HREF = "appb.htm#appb25.8">Water Depth (mean)` becomes
                    // "Water Depth (mean)".
                    output = output + "               \"Description\":\"" + fields[x].trim().replaceFirst("<.*?>", "") + "\",\n";
                }

                if (x == 2) {
                    // Quoted after trimming, as ShortMnemonic is below; "WATDEPT " becomes
                    // "WATDEPT".
                    output = output + "               \"LongMnemonic\":\"" + fields[x].trim() + "\",\n";
                }

                if (x == 3) {
                    output = output + "               \"ShortMnemonic\":\"" + fields[x].trim() + "\",\n";
                }

                if (x == 4) {
                    // Trim also covers cells where the padding comes after the separator, so "
                    // F   " becomes "F".
                    output = output + "               \"Type\":\"" + fields[x].trim() + "\",\n";
                }

                if (x == 5) {
                    // An empty cell defaults to 4; otherwise the trimmed cell is written unquoted,
                    // so "128 " becomes 128.
                    output = output + "               \"Length\":" + (fields[x].trim().length() <= 0 ? "4" : fields[x]).trim() + ",\n";
                }

                if (x == 6) {
                    // Both "----" and "---" mean no unit and become an empty string; the last row
                    // uses the three-dash form.
                    output = output + "               \"MetricUnits\":\"" + ((fields[x].trim().equals("----")) || (fields[x].trim().equals("---")) ? "" : fields[x].trim()) + "\",\n";
                }

                if (x == 7) {
                    // Trimming turns cells such as " IHG" and " DEG" into "IHG" and "DEG".
                    output = output + "               \"FPSUnits\":\"" + ((fields[x].trim().equals("----")) || (fields[x].trim().equals("---")) ? "" : fields[x].trim()) + "\",\n";
                }
            }
            // Every key line ends in ",\n", so cutting two characters removes the last key's
            // comma; for example `"FPSUnits":"F",\n` becomes `"FPSUnits":"F"` before the object
            // closes with "},\n".
            output = output.substring(0, output.length() - 2) + "\n            },\n";
            totalOut = totalOut + output;
        }

        // Removes the comma after the final item object; the check leaves the text alone when
        // there were no rows and the text still ends with the Items "[".
        if (totalOut.endsWith("},\n")) {
            totalOut = totalOut.substring(0, totalOut.length() - 2) + "\n";
        }
        // Closes Items, the record, Records and the root object, in that order.
        totalOut = totalOut + "         ]\n      }\n   ]\n}\n";

        // Also echoes the JSON to standard output before it is written to the file.
        System.out.println(totalOut);

        // writeStringToFile without a charset uses the platform default encoding. The file name
        // follows rec, so rec "25" produces Record25Dictionary.json.
        // -Dwits.dictionary.dir=DIR points it at another folder.
        FileUtils.writeStringToFile(new File(System.getProperty("wits.dictionary.dir", "C:/src/SB-42044-WITS0-772/streambase/sample/adapter/embedded/wits"), "Record" + rec + "Dictionary.json"), totalOut);
    }
}
