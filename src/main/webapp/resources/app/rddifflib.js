/*
 * The page-side comparison of two texts that the package, snapshot and target comparisons call
 * (rddifflib.createDiffTable): the two texts line by line in a table, the lines that differ marked, with contextSize
 * unchanged lines kept around each difference (all lines when it is blank); inline puts each pair one under the
 * other. The differing lines also go, as text, into the field diffTextId.
 */
var rddifflib = {
	createDiffTable: function (left, right, diffTextId, outputId, contextSize, leftTitle, rightTitle, inline) {
		var a = (left || '').split(/\r?\n/), b = (right || '').split(/\r?\n/), n = Math.max(a.length, b.length);
		var context = parseInt(contextSize, 10), changed = [], text = [];
		for (var i = 0; i < n; i++) {
			changed[i] = a[i] !== b[i];
			if (changed[i]) {
				text.push((i + 1) + ': - ' + (a[i] === undefined ? '' : a[i]) + '\n' + (i + 1) + ': + ' + (b[i] === undefined ? '' : b[i]));
			}
		}
		var esc = function (s) { return $('<div/>').text(s === undefined ? '' : s).html(); };
		var near = function (i) {
			if (isNaN(context)) { return true; }
			for (var j = Math.max(0, i - context); j <= Math.min(n - 1, i + context); j++) { if (changed[j]) { return true; } }
			return false;
		};
		var html = '<table class="rddiff"><tr><th></th><th>' + esc(leftTitle) + '</th>' + (inline ? '' : '<th>' + esc(rightTitle) + '</th>') + '</tr>';
		for (var k = 0; k < n; k++) {
			if (!near(k)) { continue; }
			var style = changed[k] ? ' style="background:#fdd"' : '';
			html += inline
				? '<tr' + style + '><td>' + (k + 1) + '</td><td>' + esc(a[k]) + '</td></tr>' + (changed[k] ? '<tr style="background:#dfd"><td></td><td>' + esc(b[k]) + '</td></tr>' : '')
				: '<tr' + style + '><td>' + (k + 1) + '</td><td>' + esc(a[k]) + '</td><td>' + esc(b[k]) + '</td></tr>';
		}
		$(PrimeFaces.escapeClientId(outputId)).html(html + '</table>');
		$(PrimeFaces.escapeClientId(diffTextId)).val(text.join('\n'));
	}
};
