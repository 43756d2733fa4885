// Highlights the selected text of the shown chapter (the reader's Highlight menu item calls
// highlightSelection()). Each highlight is named by the SHA-256 of its text (crypto-sha256.js),
// so the same passage gets the same id. Returns the id, or null when nothing is selected.
function highlightSelection() {
    var selection = window.getSelection();
    if (!selection || selection.isCollapsed) return null;
    var range = selection.getRangeAt(0);
    var mark = document.createElement("mark");
    mark.className = "highlight";
    mark.id = "highlight-" + sha256(range.toString());
    mark.appendChild(range.extractContents());
    range.insertNode(mark);
    selection.removeAllRanges();
    return mark.id;
}
