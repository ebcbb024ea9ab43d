/*
 * Converts a scan page type's size in inches to points at 72 per inch, times a scale factor;
 * Letter at scale 1 gives 612 by 792.
 */
package com.vallavio.ui.scanner;

public class ScanPageSize {
    public double width;
    public double height;
    public ScanPageSize(){
        this.width = 0;
        this.height = 0;
    }
    public ScanPageSize(double scale, ScanPageType type){
        final double points_per_inches = 72.0;


        if(type == ScanPageType.Letter){
            this.width = 8.5;
            this.height = 11;
        }
        else if(type == ScanPageType.Legal){
            this.width = 8.5;
            this.height = 14;
        }
        else if(type == ScanPageType.Card){
            this.width = 3.375;
            this.height = 2.125;
        }
        else if(type == ScanPageType.Passport){
            this.width  = 3.5;
            this.height = 4.5;
        }
        else if(type == ScanPageType.Check){
            this.width = 6;
            this.height = 2.75;
        }
        // Types without a branch, such as None and Photo, stay 0 by 0 whatever the scale.
        this.width = this.width * points_per_inches * scale;
        this.height = this.height * points_per_inches * scale;
    }
}
