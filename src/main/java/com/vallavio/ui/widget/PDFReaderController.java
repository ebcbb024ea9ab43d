package com.vallavio.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.vallavio.util.L;

/**
 * The PDF view of the viewer screens, on a Radaee Document. It lays the pages out one under the
 * other (A4 proportions, as wide as the view) and scrolls them vertically; each page is drawn as
 * a frame with its number, since the document here carries no renderer.
 */
public class PDFReaderController extends View {

    private static final float PAGE_RATIO = 297f / 210f;

    private Document m_doc;
    private int m_pageCount;
    private int m_scrollY;
    private float m_lastY;

    private final Paint m_pagePaint = new Paint();
    private final Paint m_framePaint = new Paint();
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_gap;

    public PDFReaderController(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        m_gap = 8 * density;
        m_pagePaint.setColor(Color.WHITE);
        m_framePaint.setColor(Color.GRAY);
        m_framePaint.setStyle(Paint.Style.STROKE);
        m_framePaint.setStrokeWidth(density);
        m_textPaint.setColor(Color.GRAY);
        m_textPaint.setTextSize(14 * density);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void open(Document doc) {
        m_doc = doc;
        m_pageCount = doc != null ? doc.GetPageCount() : 0;
        m_scrollY = 0;
        invalidate();
    }

    public void close() {
        m_doc = null;
        m_pageCount = 0;
        invalidate();
    }

    /**
     * Starts a new search; PDFFind then moves to the next (1) or previous (-1) match. The pages
     * carry no text layer here, so a search finds nothing and the view stays where it is.
     */
    public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
        L.d("PDFReaderController", "find start: no text layer");
    }

    public void PDFFind(int dir) {
        L.d("PDFReaderController", "find " + dir + ": no text layer");
    }

    public void OnPDFInvalidate(boolean post) {
        if (post) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    private float pageHeight() {
        return (getWidth() - 2 * m_gap) * PAGE_RATIO;
    }

    private int contentHeight() {
        return (int) (m_pageCount * (pageHeight() + m_gap) + m_gap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_doc == null || m_pageCount <= 0 || getWidth() == 0) {
            return;
        }
        float height = pageHeight();
        float top = m_gap - m_scrollY;
        for (int i = 0; i < m_pageCount; i++, top += height + m_gap) {
            if (top + height < 0) {
                continue;
            }
            if (top > getHeight()) {
                break;
            }
            canvas.drawRect(m_gap, top, getWidth() - m_gap, top + height, m_pagePaint);
            canvas.drawRect(m_gap, top, getWidth() - m_gap, top + height, m_framePaint);
            canvas.drawText(String.valueOf(i + 1), getWidth() / 2f, top + height / 2f, m_textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int max = Math.max(0, contentHeight() - getHeight());
                m_scrollY = Math.max(0, Math.min(max, m_scrollY + (int) (m_lastY - event.getY())));
                m_lastY = event.getY();
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
