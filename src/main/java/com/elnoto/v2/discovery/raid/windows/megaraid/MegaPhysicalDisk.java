/*
 * Parses one physical disk section, starting from a line found by searching for "Physical Disk",
 * into a Disk of type "PHYSICAL". Each following line with a colon is split into a trimmed key and
 * value, and known keys fill slot, enclosure, size, firmware state, SAS address and inquiry data.
 * The block ends before the next physical disk, virtual drive, span, disk group or adapter line,
 * so a parent such as MegaSpan picks that line up next.
 */
package com.elnoto.v2.discovery.raid.windows.megaraid;

import com.google.common.collect.ImmutableSet;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MegaPhysicalDisk extends InfoBlock {
    public Disk getDisk() {
        return disk;
    }
    
    private Disk disk = new Disk();
    
    /**
     * Constructor
     */
    public MegaPhysicalDisk() {
        // Listing "Physical Disk" makes the next disk's header end this one.
        super(ImmutableSet.of("SPAN", "DISK GROUP", "SPANNED DISK GROUP", "Virtual Drive", 
                "Physical Disk", "Adapter"));
        disk.setType("PHYSICAL");
    }
    @Override
    public int parse(String[] lines, int index) {
        int startIndex = GeneralUtils.isInNextLine(lines, index, "Physical Disk");
        if(startIndex < 0) {
            return index;
        }
        for(index = startIndex + 1; index < lines.length; ++index) {
            String line = lines[index];
            // Only the first colon splits the line, so a value may itself contain colons; lines
            // without a colon are skipped for keys but still kept in the block.
            int colonIndex = line.indexOf(":");
            if(colonIndex > -1) {
                String key = line.substring(0, colonIndex).trim();
                String value = "";
                if(colonIndex + 1 < line.length()) {
                    value = line.substring(colonIndex + 1).trim();
                }
                switch(key) {
                    case "Slot Number":
                        disk.setSlot(value);
                        break;
                    case "Enclosure Device ID":
                        disk.setEnclosure(value);
                        break;
                    case "Raw Size": {
                        // Expects a number, a two- or three-letter unit, whitespace and an opening
                        // bracket; for example, "931.512 GB [" gives 931.512 and "GB" for
                        // convertByteUnit, while a value without the bracket leaves the size
                        // unset.
                        Pattern p = Pattern.compile("([\\d]+([\\.][\\d]+)?)\\s+([a-zA-Z]{2,3})\\s+\\[");
                        Matcher m = p.matcher(value);
                        if(m.find() && m.groupCount() > 2) {
                            disk.setSize(GeneralUtils.convertByteUnit(
                                    new BigDecimal(m.group(1)), m.group(3)).longValue());
                        }
                    }
                    break;
                    case "Firmware state":
                        disk.setStatus(value);
                        break;
                    case "SAS Address(0)":
                        disk.setAddress(value);
                        break;
                    case "Inquiry Data":
                        // Runs of whitespace collapse to one space, and the same text serves as
                        // both identifier and description.
                        disk.setIdentifier(value.replaceAll("\\s+", " "));
                        disk.setDescription(disk.getIdentifier());
                        break;
                    case "Media Type":
                        if(value.contains("Hard Disk Device")) {
                            disk.setType("PHYSICAL");
                        }
                        break;
                    default:
                        break;
                }
                // The line that ends the block is excluded, and index - 1 is returned so the
                // caller reads that line next.
                if(exitKeywords.contains(key)) {
                    setLines(lines, startIndex, index);
                    return index - 1;
                }
            }
        }
        setLines(lines, startIndex, index);
        return index - 1;        
    }    
}
