package kd.fi.pa.algox;

import java.io.Serializable;

import kd.bos.db.DB;

/**
 * Draws new row ids inside AlgoX functions.
 */
public class PAIdCreator implements Serializable {

    private static final long serialVersionUID = -2318407560347311245L;

    public long getId() {
        return DB.genGlobalLongId();
    }
}
