// Stand-in for the form platform: builds in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.standin.RowsDataSet;

public final class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new RowsDataSet(rowMeta, new ArrayList<>(rows));
    }
}
