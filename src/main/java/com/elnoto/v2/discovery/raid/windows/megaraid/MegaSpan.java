/*
 * Parses one span section, from a line found by searching for "SPAN", into a DiskGroup tagged
 * "MEGA_RAID" for the given adapter. Within the span, "Virtual Drive" and "Physical Disk" keys
 * start child blocks that parse their own lines and return the last line they used. Physical disks
 * are also added to the span's DiskGroup, while virtual drives are kept only as children. The span
 * ends before the next span, disk group, spanned disk group or adapter line.
 */
package com.elnoto.v2.discovery.raid.windows.megaraid;

import com.google.common.collect.ImmutableSet;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;

public class MegaSpan extends InfoBlock {
    public DiskGroup getDiskGroup() {
        return dg;
    }
    @Override
    public int parse(String[] lines, int index) {
        // A negative result means no span header was found, and returning index unchanged tells
        // the disk group that nothing was parsed.
        int startIndex = GeneralUtils.isInNextLine(lines, index, "SPAN");
        if(startIndex < 0) {
            return index;
        }
        index = startIndex + 1;
        this.dg.setName(lines[startIndex].trim());
        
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
                    case "Virtual Drive": {
                        //create a new InfoBlock object for virtual drive
                        MegaVirtualDrive vDrive = new MegaVirtualDrive(this.adapterNum);
                        int afterIndex = vDrive.parse(lines, index);
                        // Children stop on the line before any keyword they know, such as the next
                        // "Physical Disk", so resuming from afterIndex lets this loop dispatch
                        // that line next.
                        if(afterIndex > index) {
                            index = afterIndex;
                            addChild(vDrive);
                        }
                    }
                    break;
                    case "Physical Disk": {
                        //create a new InfoBlock object for physical disk
                        MegaPhysicalDisk pDisk = new MegaPhysicalDisk();
                        int afterIndex = pDisk.parse(lines, index);
                        if(afterIndex > index) {
                            index = afterIndex;
                            addChild(pDisk);
                            this.dg.addDisk(pDisk.getDisk());
                        }
                    }
                    break;
                    case "Span Reference":
                        // For example, adapter "0" with value "1" gives "Adapter:0 Span:1";
                        // without this line, this class leaves the span's identifier unset.
                        this.dg.setIdentifier("Adapter:" + this.dg.getAdapterId() + " Span:" + value.trim());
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

    public MegaSpan(Integer adapterNum) {
        // "Virtual Drive" and "Physical Disk" are not exit keys here, so those children stay
        // within the span.
        super(ImmutableSet.of("SPAN", "DISK GROUP", "SPANNED DISK GROUP", "Adapter"));
        this.dg.setAdapterId(adapterNum.toString());
        this.adapterNum = adapterNum;
    }
    
    /**
     * It is initialised before the constructor body runs, so setAdapterId there has a DiskGroup to
     * write to.
     */
    private DiskGroup dg = new DiskGroup("MEGA_RAID");   
}
