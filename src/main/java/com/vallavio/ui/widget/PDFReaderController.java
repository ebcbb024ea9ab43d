package com.vallavio.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The PDF view of the viewer screens, on a Radaee Document. It lays the pages out one under the
 * other (A4 proportions, as wide as the view) and scrolls them vertically; each page is drawn as
 * a frame with its number, since the document here carries no renderer. A search moves to the
 * page of each match in turn and marks it.
 */
public class PDFReaderController extends View {

    private static final float PAGE_RATIO = 297f / 210f;

    private Document m_doc;
    private int m_pageCount;
    private float m_lastY;
    /** The page of each match of the current search, in order, and the one shown. */
    private final List<Integer> m_found = new ArrayList<>();
    private int m_foundAt = -1;

    private final Paint m_pagePaint = new Paint();
    private final Paint m_framePaint = new Paint();
    private final Paint m_foundPaint = new Paint();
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
        m_foundPaint.setColor(Color.BLUE);
        m_foundPaint.setStyle(Paint.Style.STROKE);
        m_foundPaint.setStrokeWidth(3 * density);
        m_textPaint.setColor(Color.GRAY);
        m_textPaint.setTextSize(14 * density);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void open(Document doc) {
        m_doc = doc;
        m_pageCount = doc != null ? doc.GetPageCount() : 0;
        m_found.clear();
        m_foundAt = -1;
        scrollTo(0, 0);
        invalidate();
    }

    public void close() {
        m_doc = null;
        m_pageCount = 0;
        invalidate();
    }

    /** Starts a new search; PDFFind then moves to the next (1) or previous (-1) match. */
    public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
        m_found.clear();
        m_foundAt = -1;
        for (int i = 0; m_doc != null && i < m_pageCount; i++) {
            Page page = m_doc.GetPage(i);
            page.ObjsStart();
            Page.Finder finder = page.FindOpen(text, matchCase, wholeWord);
            for (int n = finder.GetCount(); n > 0; n--) {
                m_found.add(i);
            }
            finder.Close();
            page.Close();
        }
        invalidate();
    }

    /** Scrolls to the page of the next or previous match; with none that way the view stays. */
    public void PDFFind(int dir) {
        int at = m_foundAt + dir;
        if (at < 0 || at >= m_found.size()) {
            return;
        }
        m_foundAt = at;
        int max = Math.max(0, contentHeight() - getHeight());
        scrollTo(0, Math.min(max, (int) (m_found.get(at) * (pageHeight() + m_gap))));
        invalidate();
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
        // The canvas is already moved by the view's scroll position.
        float height = pageHeight();
        float top = m_gap;
        int found = m_foundAt >= 0 ? m_found.get(m_foundAt) : -1;
        for (int i = 0; i < m_pageCount; i++, top += height + m_gap) {
            if (top + height < getScrollY()) {
                continue;
            }
            if (top > getScrollY() + getHeight()) {
                break;
            }
            canvas.drawRect(m_gap, top, getWidth() - m_gap, top + height, m_pagePaint);
            canvas.drawRect(m_gap, top, getWidth() - m_gap, top + height, i == found ? m_foundPaint : m_framePaint);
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
                scrollTo(0, Math.max(0, Math.min(max, getScrollY() + (int) (m_lastY - event.getY()))));
                m_lastY = event.getY();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
