/*
 * Holds a lesson list together with a map from lesson id to learn status. It derives the current
 * lesson as the lesson whose id is the largest key in that map, and caches the result once found.
 * Both collections must be set before hasBeganLearning or getCurrentLesson is called.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import java.util.List;
import java.util.Map;

public class TLessonsResult {
    private List<TLesson> lessons;
    private Map<Long, String> learnStatuses;

    private TLesson currentLesson;

    public List<TLesson> getLessons() {
        return lessons;
    }

    public void setLessons(List<TLesson> lessons) {
        this.lessons = lessons;
    }

    public Map<Long, String> getLearnStatuses() {
        return learnStatuses;
    }

    public void setLearnStatuses(Map<Long, String> learnStatuses) {
        this.learnStatuses = learnStatuses;
    }

    public boolean hasBeganLearning() {
        // Any status entry keyed -1 means learning has not begun. learnStatuses must be non-null,
        // and the check also needs a non-empty lesson list and a current lesson that resolves.
        return !learnStatuses.keySet().contains(Long.valueOf(-1))
                && lessons != null && lessons.size() > 0 && getCurrentLesson() != null;
    }

    public TLesson getCurrentLesson() {
        // With keys {7, 40, 12} the largest is 40, and the lesson with id 40 becomes current. The
        // search starts at 0, so negative keys never win. If no lesson matches, the field stays
        // null and the search reruns on the next call.
        if (currentLesson == null) {
            long currentLessonId = 0;
            for (Long lessonId : learnStatuses.keySet()) {
                if (lessonId > currentLessonId) {
                    currentLessonId = lessonId;
                }
            }
            for (TLesson lesson : lessons) {
                if (lesson.getId() == currentLessonId) {
                    this.currentLesson = lesson;
                }
            }
        }
        return this.currentLesson;
    }
}
