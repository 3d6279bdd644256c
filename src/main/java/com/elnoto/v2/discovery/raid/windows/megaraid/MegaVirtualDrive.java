/*
 * Parses one virtual drive section, from a line found by searching for "Virtual Drive", into a
 * Volume plus primary and secondary RAID levels. The header line supplies the target id and
 * identifier, and the following colon-split lines fill name, size, strip size, state and RAID
 * level. Parsing stops before the next virtual drive, physical disk, span, disk group or adapter
 * line and returns the last line used, so MegaSpan can continue from there. The block adds no
 * children of its own.
 */
package com.elnoto.v2.discovery.raid.windows.megaraid;

import com.google.common.collect.ImmutableSet;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MegaVirtualDrive extends InfoBlock {
    public Volume getVolume() {
        return vol;
    }
    public MegaVirtualDrive(Integer adapterNum) {
        // Listing "Virtual Drive" and "Physical Disk" ends this block at the next drive or at the
        // first disk that follows it.
        super(ImmutableSet.of("SPAN", "DISK GROUP", "SPANNED DISK GROUP", "Virtual Drive", 
                "Physical Disk", "Adapter"));
        this.adapterNum = adapterNum;
    }

    @Override
    public int parse(String[] lines, int index) {
        int startIndex = GeneralUtils.isInNextLine(lines, index, "Virtual Drive");
        if(startIndex < 0) {
            return index;
        }
        index = startIndex + 1;
        
        //which virtual drive is this one
        Pattern p = Pattern.compile("Virtual Drive: \\d+ \\(Target Id: (\\d+)\\)");
        Matcher m = p.matcher(lines[startIndex]);
        if(m.find() && m.groupCount() > 0) {
            vol.setIdentifier("Adapter:" + this.adapterNum + " Target:" + m.group(1));
            vol.setAdapterId(this.adapterNum.toString());
            vol.setTargetId(m.group(1));
        }

        for(; index < lines.length; ++index) {
            String line = lines[index];
            int colonIndex = line.indexOf(":");
            if(colonIndex > -1) {
                String key = line.substring(0, colonIndex).trim();
                String value = "";
                if(colonIndex + 1 < line.length()) {
                    value = line.substring(colonIndex + 1).trim();
                }
                switch(key) {
                    case "Name": {
                        String name = "";
                        // A blank value gives an empty name rather than leaving the name unset.
                        if(value.trim().length() > 0) {
                            name = value;
                        }
                        vol.setName(name);
                    }
                    break;
                case "Size": {
                    // Takes the first number, digits with an optional decimal part, and passes the
                    // whole value text as the unit argument; for example, "278.875 GB" gives
                    // 278.875 together with "278.875 GB".
                    Pattern p1 = Pattern.compile("[\\d]+([\\.][\\d]+)?");
                    Matcher m1 = p1.matcher(value);
                    if(m1.find()) {
                        vol.setSize(GeneralUtils.convertByteUnit(
                                new BigDecimal(m1.group()), value).longValue());
                    }
                }
                break;
                case "Strip Size": {
                    // Only whole digits are taken, so "64 KB" gives 64; again the full value text
                    // goes in as the unit argument.
                    Pattern p1 = Pattern.compile("[\\d]+");
                    Matcher m1 = p1.matcher(value);
                    if(m1.find()) {
                        vol.setUnitSize(GeneralUtils.convertByteUnit(
                                new BigDecimal(m1.group()), value).longValue());
                    }
                }
                break;
                case "State":
                    vol.setStatus(value);
                    break;
                case "RAID Level":
                {
                    // Each level is a single digit; for example, "Primary-1, Secondary-0, RAID
                    // Level Qualifier-0" gives "1" and "0", and without a match both keep their
                    // earlier values, null on a new object.
                    Pattern p1 = Pattern.compile("Primary-(\\d), Secondary-(\\d)");
                    Matcher m1 = p1.matcher(value);
                    if(m1.find() && m1.groupCount() > 1) {
                        this.primary = parseRaidType(m1.group(1));
                        this.secondary = parseRaidType(m1.group(2));
                    }
                }
                break;
                default:
                    break;
                }
                if(exitKeywords.contains(key)) {
                    setLines(lines, startIndex, index);
                    return index - 1;
                }
            }
        }
        setLines(lines, startIndex, index);
        return index - 1;        
    }

    /**
     * Stays null until a "RAID Level" line has matched.
     */
    public String getPrimaryRAID() {
        return primary;
    }

    public String getSecondaryRAID() {
        return secondary;
    }

    /**
     * Every branch returns the trimmed input, so "5" gives "5" and any other text comes back
     * trimmed.
     */
    private String parseRaidType(String input) {
        String type = null;
        switch(input.trim()) {
            case "0":
                type = "0";
                break;
            case "1":
                type = "1";
                break;
            case "3":
                type = "3";
                break;
            case "5":
                type = "5";
                break;
            case "6":
                type = "6";
                break;
            case "10":
                type = "10";
                break;
            case "50":
                type = "50";
                break;
            case "60":
                type = "60";
                break;
            default:
                type = input.trim();
                break;
        }
        return type;
    }
    
    private Volume vol = new Volume();
    private String primary;
    private String secondary;
}
