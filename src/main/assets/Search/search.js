// Search in the shown chapter (the reader's Search menu item calls search(term)): marks every
// match with mark.js and scrolls to the first. Returns the number of matches.
var searchMark = null;
function search(term) {
    if (searchMark === null) searchMark = new Mark(document.body);
    var count = 0;
    searchMark.unmark();
    searchMark.mark(term, {
        className: "search-result",
        separateWordSearch: false,
        each: function (element) { if (count++ === 0) element.scrollIntoView(); }
    });
    return count;
}
