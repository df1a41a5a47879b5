/*
 * A mutable holder of string fields plus one int, filled by three constructors in different
 * shapes, with several getters that return a field under another name. The first two constructors
 * copy seq_id into type, question into lect_class and sender_id into rcp_count, so each pair
 * starts out equal. The third constructor sets type, section and dataset directly and leaves
 * question, title, phone_num and important null. Setters change only their own field, so the
 * copied pairs can drift apart later.
 */
package com.ralbevia.tmu.extend;

public class AlrimDataModel {
    private String id;
    private String seq_id;
    /**
     * Defaults to the empty string. Only the first two constructors overwrite it, with the
     * question argument.
     */
    private String lect_class = "";
    private String type ="";
    private String name;
    private String sender_id;
    private String question;
    private String count;
    /**
     * Stays 0 unless the third constructor supplies a value. There is no setter.
     */
    private int section = 0;
    private String rcp_count = "";
    private String date;
    private String datetime;
    private String title;
    private String message;
    private String filename;
    private String phone_num;
    private String important;

    /**
     * Set only by the third constructor or setDataset. Otherwise it remains the empty string.
     */
    private String dataset = "";

    /**
     * These three default to the empty string and are set only by the sixteen-argument
     * constructor. They have getters but no setters.
     */
    private String program_code ="";
    private String category_code ="";
    private String entry_flag ="";

    /**
     * Example: passing seq_id "A" and question "Q" makes getType() return "A" and getLectClass()
     * return "Q", the same values as getSeq() and getQue().
     */
    public AlrimDataModel(String id, String seq_id, String question, String name, String sender_id, String count, String date, String datetime, String title, String message, String filename, String phone_num, String important) {
        this.id = id;
        this.seq_id  = seq_id;
        this.type  = seq_id;
        this.question  = question;
        this.lect_class = question;
        this.name = name;
        this.sender_id = sender_id;
        this.count = count;
        this.date = date;
        this.datetime = datetime;
        this.title = title;
        this.message = message;
        this.filename = filename;
        this.phone_num = phone_num;
        this.important =important;
        // Right after construction, getRcpCount() returns the same value as getSenderId().
        this.rcp_count = sender_id;
    }

    /**
     * Makes the same assignments as the thirteen-argument constructor, then sets the three code
     * fields. The arguments put entry_flag before program_code and category_code, an order that
     * differs from the field declarations.
     */
    public AlrimDataModel(String id, String seq_id, String question, String name, String sender_id, String count, String date, String datetime, String title, String message, String filename, String phone_num, String important, String entry_flag, String program_code, String category_code) {
        this.id = id;
        this.seq_id  = seq_id;
        this.type  = seq_id;
        this.question  = question;
        this.lect_class = question;
        this.name = name;
        this.sender_id = sender_id;
        this.count = count;
        this.date = date;
        this.datetime = datetime;
        this.title = title;
        this.message = message;
        this.filename = filename;
        this.phone_num = phone_num;
        this.important =important;
        this.rcp_count = sender_id;
        this.entry_flag = entry_flag;
        this.program_code = program_code;
        this.category_code = category_code;
    }


    /**
     * The argument order differs from the other constructors: message comes before date, and type
     * is taken from its own argument instead of seq_id. getRcpCount and getLectClass keep their
     * empty-string defaults here.
     */
    public AlrimDataModel(String id, String seq_id, String name, String sender_id, String message, String date, String datetime, String type, String filename, String count, int section, String dataset) {
        this.id = id;
        this.seq_id  = seq_id;
        this.name = name;
        this.sender_id = sender_id;
        this.date = date;
        this.datetime = datetime;
        this.message = message;
        this.type = type;
        this.section = section;
        this.filename = filename;
        this.count = count;
        this.dataset = dataset;
    }
    public String getDataset() {
        return dataset;
    }
    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    /**
     * Returns important, the same value as getImportant.
     */
    public String getPartName() {
        return important;
    }


    /**
     * Returns phone_num, the same value as getPhone, so setPhone also changes this result.
     */
    public String getGrade() {
        return phone_num;
    }

    /**
     * Returns datetime, the same value as getDatetime, so setDatetime also changes this result.
     */
    public String getInstallFlag() {
        return datetime;
    }


    public String getRcpCount() {
        return rcp_count;
    }

    public int getSection() {
        return section;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeq() {
        return seq_id;
    }


    /**
     * Changes seq_id only. type keeps the value it was given at construction.
     */
    public void setSeq(String seq) {
        this.seq_id = seq;
    }

    public String getQue() {
        return question;
    }

    /**
     * Returns title, the same value as getTitle.
     */
    public String getComment() {
        return title;
    }


    /**
     * Changes question only. lect_class keeps the value copied at construction.
     */
    public void setQue(String que) {
        this.question = que;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }



    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
    public String getPhone() {
        return phone_num;
    }


    public void setPhone(String phone) {
        this.phone_num = phone;
    }


    public String getSenderId() {
        return sender_id;
    }

    public String getImportant() {
        return important;
    }

    public String getLectClass() { return lect_class; }

    /**
     * The three code getters return the empty string unless the sixteen-argument constructor was
     * used.
     */
    public String getEntryFlag() { return entry_flag; }

    public String getProgramCode() { return program_code; }

    public String getCategoryCode() { return category_code; }

}
