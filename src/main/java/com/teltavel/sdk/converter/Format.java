/*
 * Describes one node of a converter message template: named Field entries and nested child Format
 * entries, both in insertion order, plus layout settings and per-transport delimiters. Callers
 * fill it through putField and the public maps. They then look fields up by plain name, dotted or
 * slash path, alias or column name. getFormats flattens the nesting depth-first, and the transport
 * getters fall back to caller defaults or other settings when a value is null.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Format {
    public String name = null;
    public String path = null;
    public String alias = null;
    public int length = 0;
    public String formatType= null;
    public int prefixLength = -1;
    public String prefixData = null;
    public int countSize = -1;
    /**
     * Starts at -1; getFormatBit in SpectrumRequest treats -1 as no bit and asks the parent format
     * instead.
     */
    public int bit = -1;
    public String responseType = null;
    public String delimitedResponseType = null;
    public boolean skipWrite = false;
    public String tcpFileTerminator = null;
    public String sftpFileTerminator = null;
    public String formatName = null;
    public boolean condition = false;
    public String prefixFormatName = null;
    /**
     * Insertion order makes getFirstField and the alias and column-name searches pick the earliest
     * field put.
     */
    private Map<String, Field> fields =  new LinkedHashMap<String, Field>();
    public Map<String, Format> formats = new LinkedHashMap<String, Format>();
    public String tcpRecordDelimiter = null;
    public String sftpRecordDelimiter = null;
    public String fieldSeparator = null;
    public Format arrayFormat = null;
	
    /**
     * Only this constructor sets path to an empty string, so a fresh format's getResponseFormat
     * never falls back to null.
     */
    public Format() {
        path = "";
    }
    
    /**
     * Only arrayFormat is copied recursively; the fields and formats maps are shared with the
     * source, so putField on either object changes both.
     */
    public Format(Format copy) {
        alias = copy.alias;
        arrayFormat = copy.arrayFormat == null ? null : new Format(copy.arrayFormat);
        bit = copy.bit;
        condition = copy.condition;
        countSize = copy.countSize;
        delimitedResponseType = copy.delimitedResponseType;
        fields = copy.fields;
        fieldSeparator = copy.fieldSeparator;
        formatName = copy.formatName;
        formats = copy.formats;
        formatType = copy.formatType;
        length = copy.length;
        name = copy.name;
        path = copy.path;
        prefixData = copy.prefixData;
        prefixFormatName = copy.prefixFormatName;
        prefixLength = copy.prefixLength;
        responseType = copy.responseType;
        sftpFileTerminator = copy.sftpFileTerminator;
        sftpRecordDelimiter = copy.sftpRecordDelimiter;
        skipWrite = copy.skipWrite;
        tcpFileTerminator = copy.tcpFileTerminator;
        tcpRecordDelimiter = copy.tcpRecordDelimiter;
    }
    
    public void putField(String fieldName, Field fieldObject) {
        fields.put(fieldName, fieldObject);
    }
    
    public Field getField(String fieldName) {
        String fieldPath = fieldName;
        // A slash path becomes a dotted key first, e.g. "/Hdr/Bit3" becomes
        // "Request.BitMap.Hdr.Bit3".
        if (fieldPath.contains("/")) {
            fieldPath = elementPathToMapKey(fieldPath);
        }
        // The direct and alias lookups use only the last dotted segment, so "Request.Hdr.Id" is
        // looked up as "Id".
        if(fieldPath.contains(".")){        	
        	fieldPath = fieldPath.substring(fieldPath.lastIndexOf(".")+1);
        }
        if (fields.containsKey(fieldPath)) {
            return fields.get(fieldPath);
        }

        for (Field field : fields.values()) {
            if (matchesAlias(field, fieldPath)) {
                return field;
            }
        }

        // Last resort walks the original dotted name: segments before this format's own name are
        // skipped, the next is resolved here and each later one through the previous Field's
        // getField. With name "Request" and "Request.A.B", A is found here and B inside A; a null
        // at any step, or no segment equal to name, gives null.
        String[] names = fieldName.split("\\.");
        Field returnField = null;
        boolean foundFirstTarget = false;
        for (int i = 0; i < names.length; i++) {
            if (foundFirstTarget || names[i].equals(name)) {
                foundFirstTarget = true;
                if (names.length == i + 1) {
                    return returnField;
                } else {
                    if (returnField == null) {
                        returnField = getField(names[i + 1]);
                    } else {
                        returnField = returnField.getField(names[i + 1]);
                    }
                    if (returnField == null) {
                        return returnField;
                    }
                }
            }
        }
        return returnField;
    }
    
    public Field getFirstField(){
        //Return the first field data
        List<Field> fields=new ArrayList<Field>();
        // An empty map gives null; otherwise the first field put.
        if(this.fields.size()==0){
            return null;
        }
        else {
            fields.addAll(this.fields.values());
            Field field = fields.get(0);
            return field;
        }
    } 
    
    public Field getFieldByColumnName(String fieldName){
        //Return the matching field for desired field Name, here desired field Name is DB column name
        Set<Field> fields=getFields();
        Iterator<Field> iterator=fields.iterator();
        while (iterator.hasNext()){
            Field field=iterator.next();
            // Per field, prefixColumnName is compared before suffixColumnName; the first field in
            // insertion order matching either wins.
            if(field.prefixColumnName!=null && field.prefixColumnName.equals(fieldName)){
                return field;
            }
            else if(field.suffixColumnName!=null && field.suffixColumnName.equals(fieldName)){
                return field;
            }
        }
        return null;
    }

    private boolean matchesAlias(Field field, String fieldName) {
        if (field != null && field.alias != null) {
            // Ids are split on commas and compared exactly, so with alias "A, B" the second id is
            // " B" and "B" does not match.
            String[] alias = field.alias.split(",");
            for (String id : alias) {
                if (id.equals(fieldName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public Set<Field> getFields() {
        // A new set, so callers can change it without touching this format's map; the Field
        // objects are shared.
        Set<Field> returnFields = new LinkedHashSet<Field>();
        returnFields.addAll(fields.values());
        return returnFields;
    }

    /**
     * Parents come before their children: with children X (holding X1) and Y the list is X, X1, Y.
     * This format itself is not included.
     */
    public List<Format> getFormats() {
        List<Format> list = new ArrayList<Format>();
        Iterator<Map.Entry<String, Format>> iterator = formats.entrySet().iterator();
         while(iterator.hasNext()){
            Map.Entry <String, Format> thisEntry = iterator.next();
            Format data = thisEntry.getValue();
            list.add(data);
            list.addAll(data.getFormats());
        }
         return list;
    }

    public String getFileTerminator(DispatcherIF.CommType commType, String defaultFileTerminator) {
        String terminator = null;
        // Only TCP_BATCH and SFTP_BATCH have per-format terminators; any other type, or a null
        // setting, yields defaultFileTerminator.
        switch (commType) {
        case TCP_BATCH:
            terminator = this.tcpFileTerminator;
            break;
        case SFTP_BATCH:
            terminator = this.sftpFileTerminator;
            break;
        default:
            break;
        }
        if (terminator == null) {
            terminator = defaultFileTerminator;
        }
        return terminator;
    }

    public String getResponseType(boolean useDelimitedResponseType) {
        return useDelimitedResponseType ? this.delimitedResponseType : this.responseType;
    }

    public String getResponseFormat() {
        // Prefers formatName, then name, then path.
        String format = this.formatName != null ? this.formatName: this.name;
        if(format == null){
            return this.path;
        }else{
            return format;
        }
    }
    
    public String elementPathToMapKey(String pathID) {
    	String newPathID = pathID;
        newPathID = newPathID.replace('/', '.');
        //prepend "Request" or "Request.BitMap" to the pathID depending on whether it contains a bit element
        String addStr = newPathID.contains(".Bit") ? "Request.BitMap" : "Request";
        newPathID = addStr + newPathID;
        return newPathID;
    }    

}
