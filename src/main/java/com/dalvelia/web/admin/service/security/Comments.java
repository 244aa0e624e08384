package com.dalvelia.web.admin.service.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the character ranges of every "<!--" ... "-->" comment in the content, in the order they
 * appear.
 */
public class Comments {

  protected class Comment {

    public int from;
    public int to;

    public Comment(int from, int to) {
      this.from = from;
      this.to = to;
    }
  }

  List<Comment> cmts = new ArrayList<Comment>();

  public Comments(String content) {
    int idxCommentTo;
    for (int i = 0; i < content.length(); i = idxCommentTo + 2) {
      int idxCommentFrom = content.indexOf("<!--", i);
      // Search starts two past the opener so "<!-->" is not taken as its own close; when no close
      // exists this is -1 and the unclosed comment is the last one recorded.
      idxCommentTo = content.indexOf("-->", idxCommentFrom + 2);
      if (idxCommentFrom < 0) {
        break;
      }
      cmts.add(new Comment(idxCommentFrom, idxCommentTo));
      if (idxCommentTo < 0) {
        break;
      }
    }
  }

  public boolean isCommented(int idx) {
    int i = 0;
    // skip comments ending before idx
    for (; i < cmts.size(); i++) {
      // The first comment whose end lies beyond idx is the only one that can contain it, since
      // ranges are sorted.
      if (idx < cmts.get(i).to) {
        break;
      }
    }
    if (i == cmts.size()) {
      return false;
    }
    // "to" is the index of "-->", so positions inside that closer count as commented.
    if (idx >= cmts.get(i).from) {
      return true;
    }
    return false;

  }
}
