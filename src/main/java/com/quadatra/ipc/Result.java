/*
 * Base for results that holds their fixed id and type strings, plus a static table from integer
 * ids to names.
 */
package com.quadatra.ipc;

import java.util.HashMap;

public abstract class Result implements ResultInterface {
    private final String _id;
    private final String _type;
    private static HashMap<Integer, String> _mIdMap = new HashMap<Integer, String>();


    @Override
    public String GetOptionalEnsembleId() {
        return "";
    }
    protected Result(String name , String type) {
        _id = name ;
        _type  = type ;
    }

    public final String GetID () {
        return _id ;
    }

    public final String GetResultType () {
        return _type ;
    }

    /**
     * Mapping an integer twice keeps only the later name, and getId returns null for an unmapped
     * integer.
     */
    public static final void mapId(String id, int intId) {
        _mIdMap.put(intId, id);
    }


    public static final String getId(int intId) {
        return _mIdMap.get(intId);
    }
}
