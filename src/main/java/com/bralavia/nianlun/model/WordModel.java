package com.bralavia.nianlun.model;

/**
 * Description:单词修正Model
 *
 */

public class WordModel {
    /**
     * pron : /ɑ:/
     * seq : 5f45c173-0a6f-4d52-9b6c-0207df078523
     * examples : {"liju": ["My name is Tom.", " hello world."], "word": "my"}
     * sound :
     * word : my
     * id : 2c2c18d0-10c6-4af5-9ba0-cabdb21c655e
     * trans : {"zh": "我的", "en": "adj."}
     */

    public String pron;
    public String seq;
    /**
     * examples and trans hold nested JSON as raw strings that callers must parse.
     */
    public String examples;
    public String sound;
    public String word;
    public String id;
    public String trans;


}
