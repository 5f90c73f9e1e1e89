package com.renvinex.christmastrivia;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Stores the question rows and parallel question JSON in one place.
 */
final class QuestionStore {
    /**
     * Shallow copy of the rows as they stood before the last setRows; null until a second setRows
     * call.
     */
    private static ArrayList<ArrayList<String>> previousRows;
    private static ArrayList<ArrayList<String>> questionRows;
    private static JSONArray questions;

    //rows as they were before the last setRows
    protected static ArrayList<ArrayList<String>> getPreviousRows(){
        return previousRows;
    }

    //verify that this is a valid question number
    protected static boolean hasQuestion(int questionnum_){
        boolean result=true;
        // Question numbers are 1-based; the JSON array is 0-based.
        int index=questionnum_-1;
        try{
            if(questions == null || index<0 || index >=questions.length()){
                result=false;
            }
        } catch(Exception e){

        }
        return result;
    }

    //get rows variable
    protected static ArrayList<ArrayList<String>> getRows(){
        return questionRows;
    }

    //get the current number of rows
    protected static int getRowCount(){
        int result=0;
        try{
            result=questionRows.size();
        } catch(Exception e){

        }
        return result;
    }

    //reset all data
    protected static void clearAll(){
        try{
            previousRows=null;
            questionRows=null;
        } catch (Exception e){

        }
    }

    //take lowest row the based on the order
    protected static ArrayList<String> takeLowestRow(){
        ArrayList<String> result = null;
        try{
            int ndx;
            int size=questionRows == null ? 0 : questionRows.size();
            // Order values of 1000000 or more are never chosen, so such a row leaves result null
            // and nothing is removed.
            int lowestOrder=1000000;
            int order;
            ArrayList<String> row;

            //look at all the rows and get the one with the lowest order
            //remember which one was lowest
            for(ndx=0;ndx<size;ndx++){
                row=questionRows.get(ndx);
                // Column 6 of each row holds its numeric order; a non-number aborts the scan with
                // result null.
                order=Integer.parseInt(row.get(6));
                if(order<lowestOrder){
                    result = row;
                    lowestOrder = order;
                }
            }

            //remove the matching row
            questionRows.remove(result);
        } catch (Exception e){
            result = null;
        }
        return result;
    }

    //re-sort the rows by their order column
    protected static void rebuildRows(){
        try{
            int size=questionRows == null ? 0 : questionRows.size();
            ArrayList<ArrayList<String>> newRows = new ArrayList<ArrayList<String>>();

            // Taking rows empties questionRows as it goes, so the sort consumes the live list.
            ArrayList<ArrayList<String>> oldRows = questionRows;

            //get all rows rows in the current oder
            for(int ndx=0;ndx<size;ndx++){
                ArrayList<String> row = takeLowestRow();
                if(row == null) break;
                newRows.add(row);
            }
            int finalSize=newRows.size();
            // A failed take ends the loop. If none was taken, questionRows keeps every row in its
            // old order; otherwise the rows taken so far replace it.
            if(finalSize==size && questionRows.size()==0){
                questionRows= newRows;
            } else if(finalSize>0){
                questionRows = newRows;
            }
        } catch (Exception e){

        }
    }

    //with new rows we have to keep track of current and previous
    protected static void setRows(ArrayList<ArrayList<String>> rows_) {
        try{
            if(questionRows != null){
                previousRows = new ArrayList<ArrayList<String>>(questionRows);
            }

            questionRows=rows_;
            // Sorting is done only when the rows do not already read 1, 2, 3 and so on in
            // sequence.
            verifyOrder();
        } catch (Exception e){

        }
    }

    //verify that the questions rows are in their expected order
    protected static void verifyOrder(){
        try{
            int size=questionRows == null ? 0 : questionRows.size();
            ArrayList<String> row;
            int ndx;
            int expectedOrder=0;
            for(ndx=0;ndx<size;ndx++){
                row=questionRows.get(ndx);
                int order=Integer.parseInt(row.get(6));
                // Orders must run exactly 1..n in list order; any gap or duplicate triggers a full
                // rebuild.
                expectedOrder++;
                if(order!=expectedOrder){
                    rebuildRows();
                    return;
                }
            }
        } catch (Exception e){

        }
    }

    //set the questions
    protected static void setQuestions(JSONArray questions_){
        try{
            questions = questions_;
        } catch(Exception e){

        }
    }

    //get the question text
    protected static String getQuestionText(int questionnum_){
        String text="";
        int index=questionnum_-1;
        try{
            JSONArray questionsObj=questions;
            if(questionsObj == null || index<0 || index >=questionsObj.length()){
                text = "";
            }
            else{
                JSONArray questionObj= (JSONArray) questionsObj.get(index);
                text=(String)questionObj.get(0);
            }
        } catch(Exception e){

        }
        return text;
    }

    //get one of the choices from the question
    protected static String getChoice(int questionnum_,int choicenum_){
        int index=questionnum_-1;
        // Choice numbers are 0-based. Element 0 of a question is its text, so choices 0..3 map to
        // elements 1..4.
        int choiceIndex=choicenum_+1;
        String text="";
        try{
            JSONArray questionsObj=questions;
            if(questionsObj!= null && index>=0 && index < questionsObj.length()){
                JSONArray questionObj= (JSONArray) questionsObj.get(index);
                if(choiceIndex>=1 && choiceIndex < 5){
                    text=(String)questionObj.get(choiceIndex);
                }
            }
        } catch(Exception e){

        }
        return text;
    }

    //get which choice number is the correct answer
    protected static int getCorrectIndex(int questionnum_){
        int result=-1;
        int outerIndex=questionnum_-1;
        // Element 5 of a question holds the correct choice number as a string; -1 is returned if
        // it is missing or not a number.
        int innerIndex=5;
        try{
            JSONArray questionsObj=questions;
            if(questionsObj!= null && outerIndex>=0 && outerIndex < questionsObj.length()){
                JSONArray questionObj= (JSONArray) questionsObj.get(outerIndex);
                if(questionObj.length()> innerIndex){
                    result = Integer.parseInt(((String) questionObj.get(innerIndex)).trim());
                }
            }
        } catch(Exception e){

        }
        return result;
    }
}
