/*
 * Page types with integer codes 2 to 8; fromIndex maps 3 through 8 back to their type and any
 * other code, 2 included, to None.
 */
package com.vallavio.ui.scanner;

public enum ScanPageType {

    None(2),
    Letter(3),
    Legal(4),
    Card(5),
    Passport(6),
    Check(7),
    Photo(8);

    public int value;
    ScanPageType(int val){
        this.value = val;
    }

    public static ScanPageType fromIndex(int index)
    {
        return index == 3 ? Letter : index == 4 ? Legal : index == 5 ? Card :
                index == 6 ? Passport : index == 7 ? Check : index == 8 ? Photo : None;
    }
}
