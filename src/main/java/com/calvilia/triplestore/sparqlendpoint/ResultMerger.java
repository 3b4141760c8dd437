package com.calvilia.triplestore.sparqlendpoint;

import com.calvilia.triplestore.ask2sparql.MetaProperty;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class gets as input the raw nodes returned from running a Jena query
 * and parses them as resources and metadata in order to return a table of SPARQLResults.
 */
public class ResultMerger
{
    /**
     * Distinguishes results as metadata or data
     */
    public enum ResultDataType
    {
        /**
         * Specifies that the result is metadata
         */
        METADATA("_meta_"), 
        
        /**
         * Specifies that the result is data
         */
        DATA(null);
        
        private final String _prefix;
        private ResultDataType(String prefix)
        {
            _prefix = prefix;
        }
        
        public final String getPrefix()
        {
            return _prefix;
        }
        
    }
    
    /**
     * This function splits the result into two <code>Node</code> tables, one containing only the data and
     * the other containing only the metadata.
     * It then iterates through the data and constructs the corresponding metadata.
     * The result is finally returned as a two dimensional array of {@link SPARQLResult} (
     * which is actually a one dimensional array of single rows -a row is a one dimensional array) 
     * 
     * @param results	the raw query result, the first row holding the variables
     * @param merge	whether rows of the same resource should be merged
     * @return	the encapsulated result table
     */
    public static SPARQLResult[][] encapsulate(Node[][] results, boolean merge)
    {
        // An empty input has no header row, so an empty table is returned before any splitting.
        if (results.length == 0)
            return new SPARQLResult[0][];
        
        Node[][] dataResult = null, metadataResult = null;
        dataResult = extractResultData(results, ResultDataType.DATA);
        metadataResult = extractResultData(results, ResultDataType.METADATA);
        Map<String,Integer> metadata_map = new HashMap<String, Integer>();
        
        // Metadata column names are the prefix, a MetaProperty name, an underscore and a data
        // variable name. Stripping the prefix leaves the key that is built for each data column
        // below.
        int length = ResultMerger.ResultDataType.METADATA.getPrefix().length();
        
        for (int k = 0; k < metadataResult[0].length; k++) {
                String metaproperty = metadataResult[0][k].getName().substring(length);
                metadata_map.put(metaproperty, k);
        }
                
        SPARQLResult[][] sparqlResult = new SPARQLResult[dataResult.length][dataResult[0].length];
        
        for (int j = 0; j < dataResult[0].length; j++) {
            // There is one list per row, index 0 included, so list indexes match row indexes. The
            // header's list stays empty.
            List<List<SPARQLResult.Metadata>> metadatas = new ArrayList<List<SPARQLResult.Metadata>>(1);
            
            for (int i = 0; i < dataResult.length; i++) {
                    metadatas.add(new ArrayList<SPARQLResult.Metadata>(1));
            }
                
            for (MetaProperty mp : MetaProperty.values()) {
                Integer metadata_index = metadata_map.get(mp.name()+"_"+dataResult[0][j].getName());
								
                // Row 0 holds variable names and is skipped. Null cells add no metadata.
                if (metadata_index != null)
                    for (int i = 1; i < dataResult.length; i++)
                        if (metadataResult[i][metadata_index] != null)
                            metadatas.get(i).add(SPARQLResult.Metadata.createMetadata(mp, metadataResult[i][metadata_index]));
            }
            for (int i = 0; i < dataResult.length; i++) {				
                if (i == 0)
                    sparqlResult[0][j] = new SPARQLResult(dataResult[i][j]);
                else
                    sparqlResult[i][j] = new SPARQLResult(dataResult[i][j], metadatas.get(i));
            }
        }
    
        SPARQLResult[][] tempResult;
        int oldtempResultLength = sparqlResult.length;
        
        // Merging repeats until a pass removes no rows. When merge is false both lengths are
        // equal, so the loop never runs.
        if (merge)
            tempResult = mergeResults(sparqlResult);
        else
            tempResult = sparqlResult;
        
        while (tempResult.length < oldtempResultLength)
        {
            oldtempResultLength = tempResult.length;
            tempResult = mergeResults(tempResult);
        }
            
        /**
         * remove any rows that contain only null values
         */
        int diff = 0;
        // Rows are compacted in place. Each row is copied up by the number of all-null rows seen
        // so far, and the header is never checked. Example: header, a, null, b gives diff 1, b
        // moves to index 2, and 3 rows are kept.
        for (int i=1; i < tempResult.length; i++)
        {
            boolean only_nulls = true;
            for (int j = 0; j < tempResult[i].length; j++)
            {
                tempResult[i-diff][j] = tempResult[i][j];
                only_nulls &= (tempResult[i][j].getFirstBinding().getValue() == null);
            }

            if (only_nulls)
                diff++;
        }
        
        return Arrays.copyOf(tempResult, tempResult.length - diff);
    }
    
    /**
     * This function splits a <code>Node</code> table into two <code>Node</code> tables
     * according to the column names, one containing only the data and
     * the other containing only the metadata.
     * 
     * @param results
     * @param rd	the type of the result to be extracted
     * @return	the table containing only the columns of the given type
     */
    private static Node[][] extractResultData(Node[][] results, ResultDataType rd)
    {
        if (results.length == 0)
            return results;
        
        Node[] variableRow = results[0];
        int num_metadata = 0;
        
        for (Node v: variableRow) 
            if (v.getName().startsWith(ResultDataType.METADATA.getPrefix()))
                num_metadata++;
        
        int resultColumns = rd == ResultDataType.METADATA ? num_metadata : variableRow.length - num_metadata;
        Node[][] resultTable = new Node[results.length][resultColumns];
        Set<Integer> columnstoCopy = new LinkedHashSet<Integer>();
        int c = 0;
        
        if (rd == ResultDataType.METADATA)
            for (int j = 0; j < variableRow.length; j++)
            {
                if (variableRow[j].getName().startsWith(ResultDataType.METADATA.getPrefix()))
                {
                    columnstoCopy.add(j);
                    resultTable[0][c++] = results[0][j];
                }
            }
        else if (rd == ResultDataType.DATA)
            for (int j = 0; j < variableRow.length; j++)
            {
                if (!variableRow[j].getName().startsWith(ResultDataType.METADATA.getPrefix()))
                {
                    columnstoCopy.add(j);   
                    resultTable[0][c++] = results[0][j];
                }
            }
                    
        for (int i = 1; i < results.length; i++)
        {
            c = 0;
            for (Integer j : columnstoCopy)
                resultTable[i][c++] = results[i][j];
        }
        
        return Arrays.copyOf(resultTable, results.length);
    }
    

    /**
     * This function merges the {@link SPARQLResult} rows of the specified results
     * which correspond to the same Resource. This can happen when the triple store
     * returns more than one result for a resource.
     * 
     * @param results	the query result to mergeResults
     * @return	the results with the metadata of rows with the same resource merged
     */
    private static SPARQLResult[][] mergeResults(SPARQLResult[][] results)
    {
        // A header plus at most one data row leaves nothing to merge.
        if (results.length <= 2)
            return results;
        
        // if there is only one column no merging is needed
        if (results[0].length == 1)
            return results;
        
        int mergedResNum = results.length;
        
        /**
         * keep track of the last columns that we had differences in
         */
        int[] lastDifference = null;
        
        /**
         * the row that the following rows are merged into
         */
        int j = 1;
        // j is the target row of the current block and i is the candidate compared with it.
        int i = 2;
        while(i < results.length)
        {
            // A candidate is absorbed when it differs in at most one column, and in the same
            // column as the block's previous absorbed row. Example, without metadata: (a,x),
            // (a,y), (a,z) collapse into one row binding x, y and z in column 1. A following (b,x)
            // differs in two columns and starts a new block. Only consecutive rows merge.
            int[] differColumns = differInColumns(results[j], results[i]);
            
            // if we merge a row with the one below and the two others
            // we are merging are different in the same columns as the
            // rows above we can merge this row with the rows above.
            // if so, we skip this row and check the next. 
            
            if ((Util.arrayEqual(differColumns, lastDifference) || lastDifference == null) &&
                    differColumns.length <= 1)
            {
                for (int c : differColumns)
                {
                    results[j][c].mergeBindings(results[i][c].getBindings());
                    // Once real values are merged in, a null placeholder binding in the target is
                    // dropped.
                    results[j][c].removeNullBindings();
                }
                
                // mark as deleted
                results[i] = null;
                mergedResNum--;
                
                lastDifference = differColumns;
            }
            else
            {
                // move to the next block of rows
                do {j++;} while (results[j] == null && j < results.length);
                
                // The target becomes the row that failed to merge, and i++ below makes the next
                // row its first candidate.
                i = j;
                lastDifference = null;
            }
            
            i++;
        }
        
        int next = 0;
        /**
         * return a merged results array
         */
            SPARQLResult[][] mergedResults = new SPARQLResult[mergedResNum][];
            for (SPARQLResult[] s : results)
            {
                // All-null rows are left out as well, so fewer than mergedResNum slots may be
                // filled. The copy trims the unused tail.
                if (s != null && !isNullValueRow(s))
                {
                    mergedResults[next] = s;
                    next++;
                }
            }
            
            return Arrays.copyOf(mergedResults, next);
    }
    
    /**
     * Checks if all the values in the row are null
     * @param row The row to check
     * @return True if all columns in row have null values, False otherwise
     */
    private static boolean isNullValueRow(SPARQLResult[] row)
    {
        for (SPARQLResult r: row)
            if (r.getFirstBinding().getValue() != null)
                return false;
        
        return true;
    }
    
    /**
     * returns an integer array of the columns that the two rows
     * have different values
     * (column numbers start from 0).
     * 
     */
    private static int[] differInColumns(SPARQLResult[] row1, SPARQLResult[] row2)
    {
        // Sized for the worst case and trimmed at the end. For example, rows differing in columns
        // 1 and 3 give [1, 3].
        int[] differColumns = new int[row1.length];
        int differInColumns = 0;
        
        // equals resolves to the SPARQLResult overload, which compares every binding and its
        // metadata. So equal values with different metadata count as a difference.
        for (int i = 0; i < row1.length; i++)
        {
            // empty bindings are not "different". They are just one null
            if ((row1[i].getFirstBinding() == null && row2[i].getFirstBinding() == null) ||
                    (!(row1[i].getFirstBinding() == null && row2[i].getFirstBinding() != null) &&
                    row1[i].equals(row2[i])))
            {
                continue;
            }
            else
            {
                differColumns[differInColumns] = i;
                differInColumns++;
            }
        }
        
        return Arrays.copyOfRange(differColumns, 0, differInColumns);
    }


}
