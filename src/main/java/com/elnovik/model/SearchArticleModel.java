package com.elnovik.model;

/**
 * Result of the article search, a page of clusters like the feed's.
 */
public class SearchArticleModel extends LatestNewsResultModel {
}
